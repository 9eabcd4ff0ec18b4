/*
 * Tells whether a package is installed: asking the package manager for its info succeeds when it
 * is, and NameNotFoundException means it is not.
 */
package com.belribex.third_helper.share;

import android.content.Context;
import android.content.pm.PackageManager;

public class PlatformUtil {
    private PlatformUtil() {}

    /** Whether the app with this package name is installed. */
    public static boolean isInstallApp(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
