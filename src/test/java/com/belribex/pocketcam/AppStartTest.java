/*
 * Checks that launching MainActivity through the host leaves it running with a handler on
 * host.dart for each listed channel. It also checks that a second launcher start which is not its
 * task's root finishes itself during setup.
 */
package com.belribex.pocketcam;

import android.content.Intent;

import com.belribex.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTest {
    /**
     * Each name here must have a handler after launch; a channel not listed is not checked.
     */
    private static final String[] CHANNELS = {
            "com.belribex/flutter_dev", "com.belribex.util/ApiHelper", "com.belribex.wfutil/wf_reader",
            "com.belribex.wfutil/wf_writer", "com.belribex.commons/app_environment_plugin",
            "com.belribex.commons/gallery_saver", "com.belribex.commons/permission_requester",
            "com.belribex.commons/platform_info", "com.belribex.commons/screen_shot", "com.belribex.commons/image",
            "com.belribex.commons/market", "com.belribex.commons/photo_helper", "com.belribex.commons/vibrator",
            "com.belribex.commons/layoutAdjustResize", "com.belribex.commons/android_download_service",
            "com.belribex.commons/sound_pool", "com.belribex.wg/core", "com.belribex.wg/image",
            "com.belribex/login_helper", "pay_flutter", "com.belribex/share_helper", "com.belribex/umeng_analytics",
    };

    @Test
    public void launchRegistersEveryChannel() {
        assertFalse(host.activity.isFinishing());
        for (String channel : CHANNELS) {
            assertTrue(channel, host.dart.hasHandler(channel));
        }
    }

    @Test
    public void duplicateLauncherLaunchFinishesItself() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, launcher);
        // Marking the activity as not task root makes this launcher start look like one on top of
        // a running task.
        shadowOf(second.get()).setIsTaskRoot(false);
        assertTrue(second.setup().get().isFinishing());
        // The controller is destroyed so the finished activity does not stay around.
        second.destroy();
    }
}
