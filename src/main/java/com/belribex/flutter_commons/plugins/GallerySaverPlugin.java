/*
 * Saves images and videos into the camera folder or an app gallery folder and has the media
 * scanner index each new file, replying to Dart over com.belribex.commons/gallery_saver.
 * onMethodCall picks a save routine by method name. Each routine builds a destination from
 * StorageHelper and the current time, writes or copies the data, and then calls
 * refreshSystemPhoto. The scan callback of refreshSystemPhoto sends the saved path back on the UI
 * thread. An IOException on the way is answered with a null success instead. The activity field is
 * the shared context for paths, the content resolver and the scanner, so saves need an attached
 * activity.
 */
package com.belribex.flutter_commons.plugins;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belribex.flutter_commons.util.StorageHelper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GallerySaverPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    /**
     * Set by v1 registration or by the ActivityAware callbacks and cleared on detach; under v2 it
     * stays null from engine attach until onAttachedToActivity.
     */
    private Activity activity;
    private MethodChannel methodChannel;

    /**
     * Plugin registration. This plugin is for android embedding v1.
     */
    @SuppressWarnings("deprecation")
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final GallerySaverPlugin instance = new GallerySaverPlugin();
        instance.onAttachedToEngine(registrar.activity(), registrar.messenger());
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // The v2 engine binding carries no activity, so null is stored until onAttachedToActivity
        // supplies one.
        onAttachedToEngine(null, binding.getFlutterEngine().getDartExecutor());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        activity = null;
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
    }

    private void onAttachedToEngine(Activity activity, BinaryMessenger binaryMessenger) {
        this.activity = activity;

        methodChannel = new MethodChannel(binaryMessenger, "com.belribex.commons/gallery_saver");
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Each case casts the arguments to the type it expects, a byte array for
        // saveImageToGallery and a path string for the rest; an IOException from the save still
        // replies, with null.
        switch (call.method) {
            case "saveImageToGallery":
                byte[] imageStream = (byte[]) call.arguments;
                try {
                    savePngFileToCamera(imageStream, null, result);
                } catch (IOException e) {
                    e.printStackTrace();
                    result.success(null);
                }
                break;
            case "saveImageFileToGallery":
                String imagePath = (String) call.arguments;
                try {
                    savePngFileToCamera(imagePath, null, result);
                } catch (IOException e) {
                    e.printStackTrace();
                    result.success(null);
                }
                break;
            case "saveVideoFileToGallery":
                String videoPath = (String) call.arguments;
                try {
                    saveVideoFileToGallery(videoPath, result);
                } catch (IOException e) {
                    e.printStackTrace();
                    result.success(null);
                }
                break;
            case "saveImageFileToAppGallery":
                String sourcePath = (String) call.arguments;
                try {
                    saveImageFileToAppGallery(sourcePath, null, result);
                } catch (IOException e) {
                    e.printStackTrace();
                    result.success(null);
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Writes the bytes as a new PNG named by the current millisecond count. From SDK 29 it inserts
     * a MediaStore row under DCIM/Camera and streams into the returned uri; below that it writes
     * straight to the StorageHelper camera path. Both branches then pass absPath to the scan,
     * whose callback gives the reply.
     */
    private void savePngFileToCamera(byte[] imageStream, String filePath, MethodChannel.Result result) throws IOException {
        // Null or zero-length data throws here, and onMethodCall turns that into a null reply.
        if (imageStream == null || imageStream.length <= 0) {
            throw new IOException("图片数据不能为空");
        }
        String name = System.currentTimeMillis() + ".png";
        String absPath = StorageHelper.getCameraPath(activity) + "/" + name;
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.TITLE, name);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
            Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver resolver = activity.getContentResolver();
            Uri insertUri = resolver.insert(external, values);
            if (insertUri != null) {
                // try-with-resources closes the stream, flushing the bytes, before the scan is
                // started.
                try (OutputStream os = resolver.openOutputStream(insertUri)) {
                    if (os == null) {
                        throw new IOException("OutputStream is null");
                    }
                    os.write(imageStream);
                }
                refreshSystemPhoto(absPath, result);
            } else {
                // A null uri from insert means no row was created, so nothing is written and the
                // caller gets a null reply.
                throw new IOException("MediaStore insert failed");
            }
        } else {
            // Opening a FileOutputStream creates or truncates the file, and it throws if the
            // camera folder does not exist.
            try (FileOutputStream fos = new FileOutputStream(absPath)) {
                fos.write(imageStream);
            }
            refreshSystemPhoto(absPath, result);
        }
    }

    private void saveVideoFileToGallery(String srcVideoPath, final MethodChannel.Result result) throws IOException {
        if (TextUtils.isEmpty(srcVideoPath)) {
            throw new IOException("视频路径不能为空");
        }
        // The copy gets a fresh name from the millisecond clock with an .mp4 extension, whatever
        // the source format is.
        String desVideoPath = StorageHelper.getCameraPath(activity) + "/" + System.currentTimeMillis() + ".mp4";
        copyFile(srcVideoPath, desVideoPath);
        refreshSystemPhoto(desVideoPath, result);
    }

    private void savePngFileToCamera(String srcPath, String desPath, final MethodChannel.Result result) throws IOException {
        if (TextUtils.isEmpty(srcPath)) {
            throw new IOException("图片路径不能为空");
        }
        // The only caller passes null, so the destination is always generated as the camera folder
        // plus the millisecond count plus .png.
        if (TextUtils.isEmpty(desPath)) {
            desPath = StorageHelper.getCameraPath(activity) + "/" + System.currentTimeMillis() + ".png";
        }
        copyFile(srcPath, desPath);
        refreshSystemPhoto(desPath, result);
    }

    private void saveImageFileToAppGallery(String sourcePath, String destinationPath, final MethodChannel.Result result) throws IOException {
        if (TextUtils.isEmpty(sourcePath)) {
            throw new IOException("图片路径不能为空");
        }
        if (TextUtils.isEmpty(destinationPath)) {
            // Names are GUJI_ plus the yyyyMMdd_HHmmss stamp from dateFormat, so two saves in the
            // same second share a name and the second copy replaces the first.
            destinationPath = StorageHelper.getAppGalleryPath(activity) + File.separator +
                    "GUJI_" + dateFormat(System.currentTimeMillis()) + ".png";
        }
        copyFile(sourcePath, destinationPath);
        refreshSystemPhoto(destinationPath, result);
    }

    /**
     * Only the scan callback answers the Dart call, so each save replies when the scanner
     * finishes; if the activity is null by then, no reply is sent.
     */
    private void refreshSystemPhoto(String newFilePath, final MethodChannel.Result result) {
        // No mime types are given, so the scanner takes each file's type from its name (a video too).
        MediaScannerConnection.scanFile(activity,
                new String[]{newFilePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(final String path, final Uri uri) {
                        if (null == activity) {
                            return;
                        }
                        // The scanner calls back off the main thread, and a MethodChannel result
                        // must be answered on the main thread, hence runOnUiThread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Replies with the path as the scanner reports it.
                                result.success(path);
                            }
                        });
                    }
                });
    }

    /**
     * A missing source throws before the destination is created.
     */
    private static void copyFile(String srcPath, String desPath) throws IOException {
        File srcFile = new File(srcPath);
        File desFile = new File(desPath);
        if (!srcFile.exists()) {
            throw new IOException("source file does not exist: " + srcPath);
        }
        if (!desFile.exists()) {
            // createNewFile throws IOException when the parent folder is missing, so the target
            // folder must already exist.
            desFile.createNewFile();
        }
        if (srcFile.exists()) {
            try (InputStream fis = new FileInputStream(srcPath);
                 FileOutputStream fos = new FileOutputStream(desPath)) {
                byte[] buf = new byte[1444];
                int byteread;
                // read gives -1 only at end of stream, and each pass writes just the bytes read,
                // so a short last chunk is not padded.
                while ((byteread = fis.read(buf)) != -1) {
                    fos.write(buf, 0, byteread);
                }
            }
        }
    }

    /**
     * A new SimpleDateFormat per call means no formatter instance is shared across threads; fields
     * follow the default locale.
     */
    public static String dateFormat(long time) {
        Date date = new Date(time);
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(date);
    }

}
