// Stand-in for Android's media scanner (Robolectric's own shadow never calls back): scanFile puts
// each file into the media store stand-in and calls onScanCompleted(path, uri) from a scanner
// thread, as Android does. As on Android 10 and later, the caller's mimeTypes are ignored.
package host.android;

import android.media.MediaScannerConnection;

import android.content.Context;
import android.net.Uri;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        // Scans before returning, unlike Android, which scans after scanFile returns.
        Uri[] uris = new Uri[paths.length];
        for (int i = 0; i < paths.length; i++) {
            uris[i] = MediaStoreProvider.scan(context, paths[i]);
        }
        if (callback != null) {
            new Thread(() -> {
                for (int i = 0; i < paths.length; i++) {
                    callback.onScanCompleted(paths[i], uris[i]);
                }
            }, "MediaScanner").start();
        }
    }
}
