/*
 * Checks the root, dual app and emulator verdicts that the environment channel reports, first on a
 * plain device and then after setting build values and the data folder to show each trait.
 */
package com.belribex.flutter_commons.plugins;

import android.content.pm.ApplicationInfo;

import com.belribex.AppTest;

import io.flutter.dart.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.util.Map;

import static org.junit.Assert.assertEquals;

public class AppEnvironmentPluginTest extends AppTest {
    private static final String CHANNEL = "com.belribex.commons/app_environment_plugin";

    private Object ask(String method) {
        return host.call(CHANNEL, method, null).value;
    }

    @Test
    public void aPlainDeviceShowsNoTraits() {
        Map<?, ?> status = (Map<?, ?>) ask("getPhoneStatus");
        assertEquals(false, status.get("root"));
        assertEquals(0, status.get("dualApp"));
        assertEquals("", status.get("emulator"));
    }

    @Test
    public void eachVerdictOnADeviceSetUpToShowIt() {
        // test-keys in the build tags alone makes the root check true.
        ShadowBuild.setTags("release-keys,test-keys");
        assertEquals(true, ask("getPhoneRoot"));

        ApplicationInfo info = Host.application().getApplicationInfo();
        String pkg = Host.application().getPackageName();
        // User 0 with the app's own package is normal; user 999 is another user, and a folder
        // inside another app's data marks a clone.
        info.dataDir = "/data/user/0/" + pkg;
        assertEquals(0, ask("getPhoneDualApp"));
        info.dataDir = "/data/user/999/" + pkg;
        assertEquals(1, ask("getPhoneDualApp"));
        info.dataDir = "/data/data/com.example.cloner/virtual/data/user/0/" + pkg;
        assertEquals(1, ask("getPhoneDualApp"));

        // The fingerprint starts with generic and the hardware is ranchu, so just those two traits
        // are reported, in check order.
        ShadowBuild.setHardware("ranchu");
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic:11/RSR1/1:user/release-keys");
        assertEquals("fingerprint,hardware", ask("getPhoneEmulator"));
    }
}
