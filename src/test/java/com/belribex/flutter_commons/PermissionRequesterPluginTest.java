/*
 * Tests the permission requester channel, which works on permission group names. Requests stay
 * pending until host.answerPermissionRequest plays the user's reply. The async tests therefore
 * pass a Result from result(), which stores the answer in a one-element array, and then poll for
 * it. Answers map each group to granted, denied or alwaysDenied.
 */
package com.belribex.flutter_commons;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import com.belribex.AppTest;

import io.flutter.dart.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PermissionRequesterPluginTest extends AppTest {
    private static final String CHANNEL = "com.belribex.commons/permission_requester";

    private Host.Answer request(String... groups) {
        // Calls with a 300 ms limit, for groups already granted that are answered without a
        // prompt.
        return host.call(CHANNEL, "requestPermission", Map.of("deniedPermissions", List.of(groups)), 300);
    }

    @Test
    public void checkAnswersTheDeniedGroups() {
        // A fresh test device grants nothing, so both groups come back as denied.
        assertEquals(List.of("camera", "location"),
                host.call(CHANNEL, "checkPermission", Map.of("permissions", List.of("camera", "location"))).value);
        shadowOf(Host.application()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(List.of("location"),
                host.call(CHANNEL, "checkPermission", Map.of("permissions", List.of("camera", "location"))).value);
        // With no permissions list, the answer is null.
        assertNull(host.call(CHANNEL, "checkPermission", Map.of()).value);
    }

    @Test
    public void requestAnswersEachGroupOnceTheUserHasAnswered() {
        final Object[] answer = new Object[1];
        host.dart.call(CHANNEL, "requestPermission", Map.of("deniedPermissions", List.of("camera", "microPhone")), result(answer));
        // A 100 ms wait shows that the request is held until the user answers.
        host.waitUntil(() -> false, 100);
        assertNull(answer[0]);
        // Returns true because a request was pending; granting it answers every asked group as
        // granted.
        assertTrue(host.answerPermissionRequest(true, false));
        host.waitUntil(() -> answer[0] != null, Host.TIMEOUT_MS);
        assertEquals(Map.of("camera", "granted", "microPhone", "granted"), answer[0]);
        // An answered request is not pending any more.
        assertFalse(host.answerPermissionRequest(false, false));

        // Already granted: answered at once, without asking.
        assertEquals(Map.of("camera", "granted"), request("camera").value);
    }

    @Test
    public void deniedAndDeniedForGood() {
        // The reply flags decide the state: refused with the second flag set gives denied, and
        // refused with it cleared gives alwaysDenied.
        final Object[] answer = new Object[1];
        host.dart.call(CHANNEL, "requestPermission", Map.of("deniedPermissions", List.of("location")), result(answer));
        host.waitUntil(() -> false, 100);
        host.answerPermissionRequest(false, true);
        host.waitUntil(() -> answer[0] != null, Host.TIMEOUT_MS);
        assertEquals(Map.of("location", "denied"), answer[0]);

        answer[0] = null;
        host.dart.call(CHANNEL, "requestPermission", Map.of("deniedPermissions", List.of("readWriteExternalStorage")), result(answer));
        host.waitUntil(() -> false, 100);

        host.answerPermissionRequest(false, false);
        host.waitUntil(() -> answer[0] != null, Host.TIMEOUT_MS);
        assertEquals(Map.of("readWriteExternalStorage", "alwaysDenied"), answer[0]);
    }

    @Test
    public void notificationSettingsAndSettingsScreens() {
        // The notification setting follows the notification manager's enabled flag.
        ShadowNotificationManager notifications = shadowOf((android.app.NotificationManager)
                Host.application().getSystemService(android.content.Context.NOTIFICATION_SERVICE));
        notifications.setNotificationsEnabled(false);
        assertEquals(false, host.call(CHANNEL, "currentUserNotificationSettings", null).value);
        notifications.setNotificationsEnabled(true);
        assertEquals(true, host.call(CHANNEL, "currentUserNotificationSettings", null).value);

        // Each settings call starts an activity whose intent carries this app's package, as an
        // extra for notifications and as a package: URI for app details.
        host.call(CHANNEL, "startNotificationSetting", null);
        Intent notificationSettings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notificationSettings.getAction());
        assertEquals(host.activity.getPackageName(), notificationSettings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        host.call(CHANNEL, "startPermManagement", null);
        Intent details = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + host.activity.getPackageName(), details.getDataString());
    }

    /**
     * Adapts a MethodChannel.Result into answer[0]: a success stores its value, an error stores
     * "error " plus the message, and notImplemented stores that word, so each outcome can be told
     * apart.
     */
    private static io.flutter.plugin.common.MethodChannel.Result result(Object[] answer) {
        return new io.flutter.plugin.common.MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = "error " + errorMessage;
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        };
    }
}
