/*
 * Exposes the device photo library to Dart: album listings, a media-scan trigger, and reading one
 * image as bytes, either unchanged or downsampled and re-encoded. onMethodCall dispatches by
 * method name; getPhotoDirs answers at once and the albums arrive later through onPhotoResult
 * after transformToMap flattens them into lists of maps. getPhotoData runs on the thread pool and
 * its bytes are posted back to the main thread. The activity field is shared by the lifecycle
 * callbacks, the handler and the pool threads, so pool code copies it into a local before use.
 */
package com.belribex.flutter_commons.plugins;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.belribex.flutter_commons.entity.Photo;
import com.belribex.flutter_commons.entity.PhotoDirectory;
import com.belribex.flutter_commons.util.PhotoHelper;
import com.belribex.flutter_commons.util.PhotosHelper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bridges the "com.belribex.commons/photo_helper" channel. Album listings are pushed back through
 * "onPhotoResult"; image bytes are returned on a five-thread pool. Most work needs an attached
 * Activity.
 */
public class PhotoHelperPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    /**
     * Entry point for the older registrar-based embedding: a fresh instance is attached with the
     * registrar's activity, so activity is set from the start rather than through the
     * ActivityAware callbacks.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final PhotoHelperPlugin instance = new PhotoHelperPlugin();
        instance.onAttachedToEngine(registrar.activity(), registrar.messenger());
    }


    /**
     * Under this path activity stays null until onAttachedToActivity runs, so calls arriving
     * before that see no Activity.
     */
    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        //由于这里的初始化可以拿到 binding 所以获取 context 不一样，并且这里获取不到Activity
        onAttachedToEngine(null, binding.getFlutterEngine()
                .getDartExecutor());
    }

    /**
     * The handler is cleared before the channel reference is dropped, so no further call reaches
     * this instance; shutdown lets queued decode tasks finish but accepts no new ones.
     */
    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        activity = null;
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
        mExecutor.shutdown();
    }

    /**
     * Shared by both attach paths; the channel name has to match the one the Dart side opens.
     */
    private void onAttachedToEngine(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        methodChannel = new MethodChannel(messenger, "com.belribex.commons/photo_helper");
        methodChannel.setMethodCallHandler(this);
    }

    //region ActivityAware 监听activity的生命周期
    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        //用于插件中使用 activity
        this.activity = binding.getActivity();
    }

    /**
     * While a configuration change is in progress, pool tasks that read activity get null and
     * answer null.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        this.activity = null;
    }

    /**
     * The Activity is recreated on a configuration change, so the new instance replaces the old
     * reference here.
     */
    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        // 回收资源
        this.activity = null;
    }

    //endregion

    //region MethodCallHandler

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // A switch on a null String would throw NullPointerException, so a missing method name is
        // reported as not implemented instead.
        if (call.method == null) {
            result.notImplemented();
            return;
        }

        switch (call.method) {
            case "getPhotoDirs":
                // The callback is built once and reused by every later getPhotoDirs call; it reads
                // methodChannel when it fires, not when it is created.
                if (photosResultCallback == null) {
                    photosResultCallback = new PhotoHelper.PhotosResultCallback() {
                        @Override
                        public void onResultCallback(List<PhotoDirectory> dirs) {
                            methodChannel.invokeMethod("onPhotoResult", transformToMap(dirs));
                        }
                    };
                }
                // The Dart call completes with null straight away; the album list comes separately
                // as an onPhotoResult call, so Dart has to listen for that rather than await this
                // result.
                PhotoHelper.getPhotoDirs(activity, photosResultCallback);
                result.success(null);
                break;
            case "refreshSystemPhoto":
                String path = null;
                // If the argument lookup throws, path stays null and is still passed to
                // refreshSystemPhoto.
                try {
                    path = call.argument("path");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PhotoHelper.refreshSystemPhoto(activity, path);
                result.success(null);
                break;
            // photoId carries a file path, which getMediaUriFromPath maps to a media Uri; width
            // and height of -1 mean no limit on that side.
            case "getPhotoData":
                //photoId，如果获取的是文件路径
                String photoPath = call.argument("photoId");
                //图片宽
                int width = (int) call.argument("width");
                //图片高
                int height = (int) call.argument("height");
                // File reading and decoding run on the pool so the platform thread is not held up
                // by I/O.
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final byte[] photoData = getPhotoData(photoPath, width, height);
                        // Result is answered on the UI thread, through the Activity when one
                        // exists. With no Activity, getPhotoData has already returned null.
                        final Activity activity = PhotoHelperPlugin.this.activity;
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    result.success(photoData);
                                }
                            });
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    result.success(photoData);
                                }
                            });
                        }
                    }
                });
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Returns null for a null list, which is then sent as the onPhotoResult argument; a directory
     * whose photo list is null gets an empty "photos" list rather than none.
     */
    private List transformToMap(List<PhotoDirectory> dirs) {
        if (dirs == null)
            return null;
        List result = new ArrayList<>();
        for (int i = 0; i < dirs.size(); i++) {
            PhotoDirectory dir = dirs.get(i);
            Map<String, Object> map = new HashMap<>();
            map.put("dirId", dir.getId());//文件夹id
            map.put("coverPath", dir.getCoverPath());//文件夹封面
            map.put("name", dir.getName());//文件夹名称
            map.put("dateAdded", dir.getDateAdded());//文件夹更新时间
            List subItems = new ArrayList<>();
            if (dir.getPhotos() != null) {
                for (int j = 0; j < dir.getPhotos().size(); j++) {
                    Photo photo = dir.getPhotos().get(j);
                    Map<String, Object> subMap = new HashMap<>();
                    subMap.put("photoId", photo.getId());//文件id
                    subMap.put("path", photo.getPath());//图片路径
                    // Photos with an unknown width or height are measured from the file, and the
                    // measured size is written back onto the Photo object; if the stream cannot be
                    // opened or the header cannot be read, both stay as they were.
                    if (photo.getWidth() == 0 ||
                            photo.getHeight() == 0) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // With inJustDecodeBounds, decodeStream only reads the header and fills
                        // outWidth and outHeight without allocating pixels.
                        options.inJustDecodeBounds = true;
                        InputStream is = null;
                        Uri currentItemUri = PhotosHelper.getMediaUriFromPath(activity, photo.getPath());
                        try {
                            // 一、ContentResolver.openFileDescriptor(uri, "r").getFileDescriptor() 来获取流。
                            // 二、ContentResolver.openInputStream(uri); 来获取流
                            is = activity.getContentResolver().openInputStream(currentItemUri);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (is != null) {
                            BitmapFactory.decodeStream(is, null, options);
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                            // BitmapFactory reports -1 for both sizes when it could not decode the
                            // header.
                            if (options.outWidth != -1 && options.outHeight != -1) {
                                photo.setWidth(options.outWidth);
                                photo.setHeight(options.outHeight);
                            }
                        }
                    }
                    subMap.put("width", photo.getWidth());//宽度
                    subMap.put("height", photo.getHeight());//高度
                    subMap.put("mimeType", photo.getMimeType());//类型
                    subMap.put("dateModified", photo.getDateModified());//修改时间
                    subItems.add(subMap);
                }
            }
            map.put("photos", subItems);
            result.add(map);
        }

        return result;
    }

    /**
     * Returns the raw file bytes when both limits are -1, otherwise a JPEG of the image decoded at
     * a power-of-two reduction; answers null when there is no Activity or the Uri cannot be
     * opened.
     */
    private byte[] getPhotoData(String photoId, int maxWidth, int maxHeight) {
        // Read once: the main thread may detach the Activity while this runs on the pool.
        final Activity activity = this.activity;
        if (activity == null)
            return null;
        byte[] photoData = null;

        Uri currentItemUri = PhotosHelper.getMediaUriFromPath(activity, photoId);
        InputStream is = null;
        try {
            // 一、ContentResolver.openFileDescriptor(uri, "r").getFileDescriptor() 来获取流。
            // 二、ContentResolver.openInputStream(uri); 来获取流
            is = activity.getContentResolver().openInputStream(currentItemUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (is == null) {
            return null;
        }
        // With no limit on either side the stream is copied unchanged in 1024-byte chunks, so the
        // bytes keep the file's own format.
        if (maxWidth == -1 &&
                maxHeight == -1) {
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int nRead;
                byte[] data = new byte[1024];
                while ((nRead = is.read(data)) != -1) {
                    buffer.write(data, 0, nRead);
                }

                photoData = buffer.toByteArray();
                buffer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // First pass: header only, to learn the full size before choosing a sample size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            int reqHeight = maxHeight;
            int reqWidth = maxWidth;
            // A single -1 side takes the other side's value, e.g. maxWidth 300 and maxHeight -1
            // give a 300 by 300 target; if either ends up zero or negative, inSampleSize stays at
            // its default and the image decodes at full size.
            if (reqHeight == -1)
                reqHeight = reqWidth;
            else if (reqWidth == -1) reqWidth = reqHeight;
            if (reqHeight > 0 && reqWidth > 0) {
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, false);
            }

            // The bounds pass has already read from the stream, so a fresh stream is opened for
            // the pixel decode.
            try {
                is.close();
            } catch (IOException e) {
            }
            try {
                // 一、ContentResolver.openFileDescriptor(uri, "r").getFileDescriptor() 来获取流。
                // 二、ContentResolver.openInputStream(uri); 来获取流
                is = activity.getContentResolver().openInputStream(currentItemUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (is == null) {
                return null;
            }
            // Second pass decodes real pixels, shrunk by inSampleSize on each side.
            options.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            // If the pixel decode returned null, the compress call throws, the catch swallows it
            // and photoData stays null.
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                photoData = out.toByteArray();
                bitmap.recycle();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Closes whichever stream was opened last; the first stream of the downsampling path was
        // closed above.
        try {
            is.close();
        } catch (IOException e) {
        }
        return photoData;
    }

    /**
     * Picks a power-of-two divisor that keeps both sides above the request. Example: 4000x3000
     * with request 1000x750 gives halves 2000x1500; 2000/1 > 1000 and 1500/1 > 750, so it doubles
     * to 2; then 2000/2 = 1000 is not above 1000, so it stops at 2 and decodes 2000x1500. If
     * either side already fits, it returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight, boolean isMax) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        //如果option中的图片宽/高无效，则返回1
        if (width <= 0 || height <= 0) {
            return inSampleSize;
        }
        //如果请求的宽/高无效，则返回1
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }

        if (width > reqWidth && height > reqHeight) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.

            while ((halfWidth / inSampleSize) > reqWidth
                    && (halfHeight / inSampleSize) > reqHeight) {
                inSampleSize *= 2;
            }
        }

        // isMax compares pixel counts and doubles once more when the sampled area is much larger
        // than the requested one. With the example above, requested area is 750000 and sampled
        // area 12000000/4 = 3000000; diff is 2250000, delta is 750000 - 750000 = 0, so the result
        // becomes 4. getPhotoData passes false.
        if (isMax) {

            //计算所需短边长/小边长 进行近似的缩放
            final int smallerLen = reqWidth * reqHeight;
            final int biggerLen = width * height / (inSampleSize * inSampleSize);
            final int diff = biggerLen - smallerLen;
            final int delta = smallerLen - biggerLen / 4;
            if (diff > delta) {
                inSampleSize *= 2;
            }

        }
        return inSampleSize;
    }
    //endregion


    private ExecutorService mExecutor = Executors.newFixedThreadPool(5);

    //region property
    private Activity activity;
    private MethodChannel methodChannel;
    /**
     * Created lazily in onMethodCall and kept for the instance's lifetime.
     */
    private PhotoHelper.PhotosResultCallback photosResultCallback;
    //endregion
}
