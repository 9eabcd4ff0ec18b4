package com.belribex.flutter_commons.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * System settings screens for this app.
 */
public class SettingPage {
    private SettingPage() {}

    /**
     * Opens the app's details settings, where its permissions are managed; newTask starts it in a
     * task of its own.
     */
    public static void startPermManagement(Activity activity, boolean newTask) {
        // The package: URI names this app to the details screen.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        // Without the flag, the screen opens in the caller's task.
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }
}
