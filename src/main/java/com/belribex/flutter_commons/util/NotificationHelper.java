/*
 * Reads whether the user allows this app's notifications and opens the system screen where that
 * can be changed.
 */
package com.belribex.flutter_commons.util;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

/**
 * The app's notification setting.
 */
public class NotificationHelper {
    private NotificationHelper() {}

    /**
     * Reports the app-wide switch through NotificationManagerCompat; a false answer can be
     * followed by startNotification to let the user change it.
     */
    public static boolean checkNotifySetting(Activity activity) {
        return NotificationManagerCompat.from(activity).areNotificationsEnabled();
    }

    /** Opens the app's notification settings screen. */
    public static void startNotification(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(intent);
    }
}
