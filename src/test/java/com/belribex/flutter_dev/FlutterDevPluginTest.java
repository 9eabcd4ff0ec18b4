/*
 * Calls the flutter_dev channel on the launched app and checks three answers: dev config 0, the
 * revision from BuildConfig, and a notImplemented kind for the build time.
 */
package com.belribex.flutter_dev;

import com.belribex.AppTest;
import com.belribex.pocketcam.BuildConfig;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FlutterDevPluginTest extends AppTest {
    @Test
    public void answersTheConfigSetByMainActivity() {
        assertEquals(0, host.call("com.belribex/flutter_dev", "getDevConfig", null).value);
        assertEquals(BuildConfig.VERSION_REVISION, host.call("com.belribex/flutter_dev", "getBuildRevision", null).value);
        // The kind is checked here because a notImplemented answer carries no value.
        assertEquals("notImplemented", host.call("com.belribex/flutter_dev", "getBuildTime", null).kind);
    }
}
