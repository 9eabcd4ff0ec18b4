/*
 * Answers image queries from Dart on com.belribex.commons/image. Dimension queries decode only the
 * image header with BitmapFactory, from a byte array or a file path. They return either the width
 * as an int or a width/height map serialized to JSON text. checkLoad maps a path to a media-store
 * uri and test-decodes it to see whether it gives a usable bitmap. The activity, set by v1
 * registration or the ActivityAware callbacks, is used only by checkLoad for its content resolver.
 * Both embeddings bind the channel through the private onAttachedToEngine.
 */
package com.belribex.flutter_commons.plugins;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;

import com.belribex.flutter_commons.util.PhotosHelper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ImagePlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    private Activity activity;
    private MethodChannel methodChannel;

    /**
     * Plugin registration. This plugin is for android embedding v1.
     */
    @SuppressWarnings("deprecation")
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final ImagePlugin instance = new ImagePlugin();
        // v1 has no ActivityAware callbacks, so the activity is copied from the registrar before
        // the channel is bound.
        instance.activity = registrar.activity();
        instance.onAttachedToEngine(registrar.messenger());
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
        onAttachedToEngine(binding.getFlutterEngine().getDartExecutor());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only the channel is released here; the activity is cleared by the activity-detach
        // callbacks.
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
    }

    private void onAttachedToEngine(BinaryMessenger binaryMessenger) {
        methodChannel = new MethodChannel(binaryMessenger, "com.belribex.commons/image");
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "decodeImageInfo":
                byte[] bytes = null;
                // call.argument throws if the arguments are not a map; in that case bytes stays
                // null. Missing or undecodable data is answered with the JSON text of an empty
                // object.
                try {
                    bytes = call.argument("byteData");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Map map = decodeImageInfo(bytes);
                result.success(new JSONObject(map == null ? new HashMap() : map).toString());
                break;
            case "decodeImageWidth":
                byte[] byteData = null;
                try {
                    byteData = call.argument("byteData");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Dart receives -1 for missing or undecodable data rather than an error.
                int width = decodeImageWidth(byteData);
                result.success(width);
                break;
            case "decodePhotoInfo":
                // The arguments are the file path itself, not a map; a null or unreadable path
                // gives the JSON text of an empty object.
                String source = call.arguments();
                Map photoInfo = decodeImageInfo(source);
                result.success(new JSONObject(photoInfo == null ? new HashMap() : photoInfo).toString());
                break;
            case "checkLoad":
                String path = call.arguments();
                // Replies true or false, reporting lookup and decode failures as false rather than
                // as errors.
                boolean isCheckLoad = checkImage(path);
                result.success(isCheckLoad);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Bounds-only decoding reads the header and allocates no pixels; BitmapFactory sets outWidth
     * to -1 when the data cannot be decoded.
     */
    private static int decodeImageWidth(byte[] data) {
        if (null == data) {
            return -1;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth == -1) {
            return -1;
        }
        return options.outWidth;
    }

    /**
     * Returns a map such as width 640 and height 480, or null when data is null or either
     * dimension is -1.
     */
    private static Map decodeImageInfo(byte[] data) {
        if (null == data) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth == -1) {
            return null;
        }
        if (options.outHeight == -1) {
            return null;
        }
        return createJson(options.outWidth, options.outHeight);
    }

    /**
     * Works like the byte version but reads the header from a file, so a missing or non-image path
     * yields null.
     */
    private static Map decodeImageInfo(String source) {
        if (null == source) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source, options);
        if (options.outWidth == -1) {
            return null;
        }
        if (options.outHeight == -1) {
            return null;
        }
        return createJson(options.outWidth, options.outHeight);
    }

    /**
     * Opens the uri, reads the bounds, then reopens it for a downsampled full decode, because the
     * bounds pass uses up the stream. It returns false when there is no uri, no stream, no bitmap,
     * no config or an RGBA_F16 config, and true otherwise.
     */
    private boolean checkImage(String source) {
        if (null == source) {
            return false;
        }
        InputStream input = null;
        Uri uri = PhotosHelper.getMediaUriFromPath(activity, source);
        // A path the media store doesn't hold has no uri to open.
        if (uri == null) {
            return false;
        }
        try {
            // A FileNotFoundException is only printed; input then stays null and the check below
            // returns false.
            input = activity.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (input == null) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Returns before the bounds decode on these versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                input.close();
            } catch (IOException ignored) {
            }
            return true;
        }
        options.inJustDecodeBounds = true;
        // This pass only fills outWidth and outHeight for the sample-size calculation and returns
        // no bitmap.
        BitmapFactory.decodeStream(input, null, options);

        // 重新计算使用于当前手机的可用内存正常加载的inSampleSize值
        options.inSampleSize = calculateInSampleSize(options, 50, 50);
        try {
            input.close();
        } catch (IOException ignored) {
        }
        try {
            // Reopened because the bounds pass has already read through the first stream.
            input = activity.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (input == null) {
            return false;
        }
        options.inJustDecodeBounds = false;
        // With the sample size set, a large photo decodes to a small bitmap; 4000x3000 at size 128
        // comes out at about 31x23.
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
        try {
            input.close();
        } catch (IOException ignored) {
        }
        if (bitmap == null) {
            return false;
        }
        // getConfig returns null for a config outside the public set, and such a bitmap counts as
        // not loadable.
        if (bitmap.getConfig() == null) {
            return false;
        }
        // 只有在Android O以上的系统版本才会出现的问题
        if (bitmap.getConfig() == Bitmap.Config.RGBA_F16) {
            bitmap.recycle();
            return false;
        }
        return true;
    }

    /**
     * Puts Integer values under width and height, which JSONObject turns into the reply text.
     */
    private static Map createJson(int width, int height) {
        HashMap map = new HashMap();
        map.put("width", width);
        map.put("height", height);
        return map;
    }

    /**
     * Returns a power of two. For 4000x3000 against 50x50, halving stops at 32, and the pixel cap
     * of 5000 then raises it to 128.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // Within both requested sides the size stays 1. For 100x80 against 50x50, the halves 50x40
        // fail the loop test, and the pixel pass then doubles the size to 2 because 8000 exceeds
        // 5000.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // Doubles while both halves divided by the current size stay above the requested
            // sides, and stops as soon as either drops to it or below.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
            //根据计算出来的inSampleSize值再对分辨率计算一次，防止先解析，后缩放的过程中出现OOM
            long totalPixels = width / inSampleSize * height / inSampleSize;
            // For a 50x50 request the cap is 5000 pixels; the product is computed in int and then
            // widened to long.
            final long totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Each pass doubles the size and halves the running count until the count is at or
            // under the cap.
            while (totalPixels > totalReqPixelsCap) {
                inSampleSize *= 2;
                totalPixels /= 2;
            }
        }
        return inSampleSize;
    }

}
