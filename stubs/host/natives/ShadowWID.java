// Stand-in for the native library "edith" (WID), which can't be had: the Android id, an
// installation id made once and kept, a device id derived from stable device facts, and a
// signature of (appId, wid).
package host.natives;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.google.android.sdk.WID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@Implements(WID.class)
public class ShadowWID {
    @Implementation
    protected static String native_getAId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Implementation
    protected static synchronized String native_getIId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("edith", Context.MODE_PRIVATE);
        String iid = prefs.getString("iid", null);
        if (iid == null) {
            iid = UUID.randomUUID().toString();
            prefs.edit().putString("iid", iid).commit();
        }
        return iid;
    }

    @Implementation
    protected static String native_getWId(Context context) {
        String facts = native_getAId(context) + '|' + Build.BRAND + '|' + Build.MODEL + '|' + Build.DEVICE + '|' + Build.HARDWARE;
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(facts.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static String native_getWIdSign(Context context, String appId, String wid) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(String.valueOf(appId).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(String.valueOf(wid).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
