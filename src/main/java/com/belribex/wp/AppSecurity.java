package com.belribex.wp;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks of the environment the app runs in: root, a cloned (dual) app, an emulator.
 */
public class AppSecurity {
    /**
     * If a file exists at any one of these paths, the device counts as rooted. The build tags are
     * looked at only after all of them miss.
     */
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su",
            "/su/bin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"
    };
    /** An app's own data folder: /data/data/<package> or /data/user/<user id>/<package>. */
    private static final Pattern DATA_DIR = Pattern.compile("^/data/(?:data|user/(\\d+))/([^/]+)");

    private AppSecurity() {}

    /**
     * True when an su file exists at a known path or the build tags contain test-keys. It is boxed
     * but never null.
     */
    public static Boolean checkRoot() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        // Build.TAGS may be null, and a device with no tags counts as not rooted.
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    /**
     * 1 when the data folder lies in another user's space (a second space or dual app) or inside
     * another app's folder (an app that hosts clones), else 0.
     */
    public static int checkDualApp(Context context) {
        String dataDir = context.getApplicationInfo().dataDir;
        if (dataDir == null) {
            return 0;
        }
        // find() with ^ anchors at the start but allows more path after the package folder, as in
        // a cloner's nested folders.
        Matcher matcher = DATA_DIR.matcher(dataDir);
        if (!matcher.find()) {
            return 0;
        }
        // Group 1 is null for the /data/data/ form, which is treated like user 0.
        String user = matcher.group(1);
        boolean otherUser = user != null && !"0".equals(user);
        // Group 2 is the first folder after the user part. For
        // /data/data/com.example.cloner/virtual/... it is com.example.cloner, not this package.
        boolean otherApp = !context.getPackageName().equals(matcher.group(2));
        return otherUser || otherApp ? 1 : 0;
    }

    /**
     * The emulator traits found, joined by commas; empty when none.
     */
    public static String checkEmulator(Context context) {
        List<String> traits = new ArrayList<>();
        // Each check adds at most one name, so every trait appears once and in this fixed order,
        // e.g. "fingerprint,hardware".
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.FINGERPRINT.contains("sdk_gphone")) {
            traits.add("fingerprint");
        }
        if (Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")) {
            traits.add("model");
        }
        if (Build.MANUFACTURER.contains("Genymotion")) {
            traits.add("manufacturer");
        }
        // Brand and device must both start with generic.
        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
            traits.add("brand");
        }
        if ("google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT)
                || Build.PRODUCT.startsWith("sdk_") || Build.PRODUCT.contains("vbox86")) {
            traits.add("product");
        }
        if ("goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)
                || Build.HARDWARE.contains("vbox86")) {
            traits.add("hardware");
        }
        // Without a telephony service the operator check is skipped, not counted.
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && "Android".equals(telephony.getNetworkOperatorName())) {
            traits.add("operator");
        }
        // No traits join to an empty string, never null.
        return String.join(",", traits);
    }
}
