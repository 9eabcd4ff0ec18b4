/*
 * Tests the market, vibrator, layout resize and sound pool channels against Robolectric's system
 * services and the host helpers.
 */
package com.belribex.flutter_commons.plugins;

import android.content.Intent;
import android.os.Vibrator;

import com.belribex.AppTest;

import io.flutter.dart.Host;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceFeaturePluginsTest extends AppTest {
    @Test
    public void marketOpensTheAppPageOnlyWhenAStoreCanShowIt() {
        // With no store app installed, toMarket answers false and starts nothing.
        assertEquals(false, host.call("com.belribex.commons/market", "toMarket", null).value);
        assertTrue(host.takeStartedActivities().isEmpty());

        // Once the store package is installed, the market intent is sent to it with this app's
        // details URI.
        Host.installApp("com.xiaomi.market");
        assertEquals(true, host.call("com.belribex.commons/market", "toMarket", null).value);
        Intent started = host.takeStartedActivities().get(0);
        assertEquals("market://details?id=" + host.activity.getPackageName(), started.getDataString());
        assertEquals("com.xiaomi.market", started.getPackage());
    }

    @Test
    public void vibratesWithThePluginsPattern() throws Exception {
        assertEquals("success", host.call("com.belribex.commons/vibrator", "vibrate", null).kind);
        Vibrator vibrator = (Vibrator) host.activity.getSystemService(Host.application().VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The plugin vibrates with the fixed pattern {200, 30}.
        assertArrayEquals(new long[]{200, 30}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void layoutResizeSendsTheHeightDifferenceUntilUnregistered() {
        String channel = "com.belribex.commons/layoutAdjustResize";
        host.call(channel, "register", null);
        host.call(channel, "onLayoutResize", null);

        // A keyboard of 300 shrinks the layout, which is sent as -300; closing it sends +300.
        host.keyboard(300);
        assertEquals(1, host.dartCalls("layoutResize").size());
        assertEquals(-300, host.dartCalls("layoutResize").get(0).call.arguments);
        host.keyboard(0);
        assertEquals(300, host.dartCalls("layoutResize").get(1).call.arguments);

        // After unRegister, a further keyboard change sends nothing, so the count stays at 2.
        host.call(channel, "unRegister", null);
        host.keyboard(300);
        assertEquals(2, host.dartCalls("layoutResize").size());
    }

    @Test
    public void soundPoolLoadsAndPlaysASoundFile() throws Exception {
        String channel = "com.belribex.commons/sound_pool";
        File sound = File.createTempFile("click", ".wav");
        // Only the RIFF/WAVE header bytes of a WAV file, which is enough for the pool to load it
        // in this test.
        Files.write(sound.toPath(), new byte[]{'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E'});
        int soundId = (Integer) host.call(channel, "load", Map.of("path", sound.getPath())).value;
        assertTrue(soundId > 0);
        // play answers a positive stream id for the loaded sound; release answers null, and pause
        // is not handled.
        assertTrue((Integer) host.call(channel, "play", Map.of("soundId", soundId)).value > 0);
        assertNull(host.call(channel, "release", null).value);
        assertEquals("notImplemented", host.call(channel, "pause", null).kind);
    }
}
