package com.belribex.flutter_commons.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Folders the app saves to; each is made when missing.
 */
public class StorageHelper {
    private StorageHelper() {}

    /** DCIM/Camera in shared storage. */
    public static String getCameraPath(Context context) {
        return makeDirs(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"));
    }

    /** The app's own album in shared storage: Pictures/<app name>. */
    public static String getAppGalleryPath(Context context) {
        // The folder name is the app's label as the package manager loads it.
        String appName = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        return makeDirs(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName));
    }

    /** The app's external files folder. */
    public static String getExternalFilesDir(Context context) {
        return makeDirs(context.getExternalFilesDir(null));
    }

    /**
     * Returns the absolute path whether the folder already existed or mkdirs was asked to make it;
     * an existing folder is left as is.
     */
    private static String makeDirs(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
