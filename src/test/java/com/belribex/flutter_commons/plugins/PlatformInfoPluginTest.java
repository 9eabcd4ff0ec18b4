/*
 * Checks the platform-info method channel and the channel lookup in PackerUtil. Each ask sends a
 * method with no arguments through the inherited host and keeps only the answer's value. The test
 * compares each value with what Build, the display metrics and Settings.Secure report directly.
 * The second test clears the cached PackerInfo in the static field sPackerInfo, so that each read
 * parses the APK again.
 */
package com.belribex.flutter_commons.plugins;

import android.os.Build;
import android.provider.Settings;

import com.belribex.AppTest;
import com.belribex.flutter_commons.util.PackerUtil;

import io.flutter.dart.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PlatformInfoPluginTest extends AppTest {
    private static final String CHANNEL = "com.belribex.commons/platform_info";

    /**
     * Only the value is returned and the answer's kind is dropped, so an error shows up here as a
     * null or mismatched value, not as a failed kind.
     */
    private Object ask(String method) {
        return host.call(CHANNEL, method, null).value;
    }

    @Test
    public void answersDeviceFactsAndStableIds() throws Exception {
        Object uuid = ask("getPlatformUUID");
        assertNotNull(uuid);
        // A second ask must give an equal UUID, so the id stays the same across calls rather than
        // being made anew on each one.
        assertEquals(uuid, ask("getPlatformUUID"));
        int width = (Integer) ask("getScreenWidth");
        assertEquals(Host.application().getResources().getDisplayMetrics().widthPixels, width);
        assertEquals(Host.application().getResources().getDisplayMetrics().heightPixels, ask("getScreenHeight"));
        assertEquals(Build.BRAND, ask("getBrand"));
        assertEquals(Build.MODEL, ask("getModel"));
        // The API level is answered as a decimal string, while the screen width and height come
        // back as Integers.
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), ask("getApiLevel"));
        assertEquals(Build.VERSION.RELEASE, ask("getPlatformVersion"));
        assertEquals("", ask("getOaId"));
        // parseLong throws if the answer is not a decimal string, so this checks the format as
        // well as the sign.
        assertTrue(Long.parseLong((String) ask("getSystemTime")) >= 0);
        JSONObject json = new JSONObject((String) ask("getDeviceInfoJson"));
        assertEquals(uuid, json.getString("uuid"));
        assertEquals(width, json.getInt("width"));

        String androidId = (String) ask("getAdId");
        // The Android id must be exactly 16 lowercase hex digits and must equal the value
        // Settings.Secure holds; the id is also the assertion message, so a failure shows it.
        assertTrue(androidId, androidId.matches("[0-9a-f]{16}"));
        assertEquals(androidId, Settings.Secure.getString(Host.application().getContentResolver(), Settings.Secure.ANDROID_ID));
        Object iid = ask("getIId");
        assertNotNull(iid);
        assertEquals(iid, ask("getIId"));
    }

    @Test
    public void channelComesFromThePackedInfoElseTheFallback() throws Exception {
        // With the cache cleared and the default source APK in place, no packed info is found, so
        // the fallback channel applies and isStarter is false.
        ReflectionHelpers.setStaticField(PackerUtil.class, "sPackerInfo", null);
        assertEquals("hithway", PackerUtil.getChannel(Host.application()));
        assertEquals(false, PackerUtil.isStarter(Host.application()));

        // A minimal zip with one entry, whose archive comment holds the JSON channel info; the
        // expected answers show that this comment is where the channel and starter flag are read
        // from.
        File apk = File.createTempFile("packed", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.setComment("{\"channel\":\"store7\",\"is_starter\":true}");
        }
        // sourceDir is pointed at the fake APK and the cache is cleared before relaunching, so the
        // new plugin instance parses this file instead of reusing a cached result.
        Host.application().getApplicationInfo().sourceDir = apk.getPath();
        ReflectionHelpers.setStaticField(PackerUtil.class, "sPackerInfo", null);
        host.finish();
        host = Host.launch();
        assertEquals("store7", ask("getAppChannel"));
        assertEquals(true, ask("getAppIsStart"));
        // Clears the cache again so that later tests don't see the packed channel from this one.
        ReflectionHelpers.setStaticField(PackerUtil.class, "sPackerInfo", null);
    }
}
