package com.belribex.flutter_commons.plugins;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.ComponentName;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;

import com.belribex.AppTest;

import io.flutter.dart.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;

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
        assertEquals(false, host.call("com.belribex.commons/market", "toMarket", null).value);

        PackageInfo store = new PackageInfo();
        store.packageName = "com.xiaomi.market";
        shadowOf(host.activity.getPackageManager()).installPackage(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        ComponentName details = new ComponentName("com.xiaomi.market", "com.xiaomi.market.Details");
        shadowOf(host.activity.getPackageManager()).addActivityIfNotPresent(details);
        shadowOf(host.activity.getPackageManager()).addIntentFilterForActivity(details, filter);

        assertEquals(true, host.call("com.belribex.commons/market", "toMarket", null).value);
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("market://details?id=" + host.activity.getPackageName(), started.getDataString());
        assertEquals("com.xiaomi.market", started.getPackage());
    }

    @Test
    public void vibratesWithThePluginsPattern() throws Exception {
        assertEquals("success", host.call("com.belribex.commons/vibrator", "vibrate", null).kind);
        Vibrator vibrator = (Vibrator) host.activity.getSystemService(Host.application().VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertArrayEquals(new long[]{200, 30}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void layoutResizeSendsTheHeightDifferenceUntilUnregistered() {
        String channel = "com.belribex.commons/layoutAdjustResize";
        View content = ((ViewGroup) host.activity.findViewById(android.R.id.content)).getChildAt(0);
        // The visible frame follows the display here: a shorter display stands for a keyboard.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setHeight(800);
        host.call(channel, "register", null);
        host.call(channel, "onLayoutResize", null);

        display.setHeight(500);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1, host.dartCalls("layoutResize").size());
        assertEquals(-300, host.dartCalls("layoutResize").get(0).call.arguments);

        host.call(channel, "unRegister", null);
        display.setHeight(800);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1, host.dartCalls("layoutResize").size());
    }

    @Test
    public void soundPoolLoadsAndPlaysASoundFile() throws Exception {
        String channel = "com.belribex.commons/sound_pool";
        File sound = File.createTempFile("click", ".wav");
        Files.write(sound.toPath(), new byte[]{'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E'});
        int soundId = (Integer) host.call(channel, "load", Map.of("path", sound.getPath())).value;
        assertTrue(soundId > 0);
        assertTrue((Integer) host.call(channel, "play", Map.of("soundId", soundId)).value > 0);
        assertNull(host.call(channel, "release", null).value);
        assertEquals("notImplemented", host.call(channel, "pause", null).kind);
    }
}
