/*
 * Serves a single-image filter over a method channel, with mImageFilter as the only state shared
 * by the three calls. "init" decodes the sent bytes into a Bitmap and builds a FlutterImage, whose
 * scene-finished callback answers the call on the UI thread. "render" needs a successful "init"
 * first: on a new thread it decodes optional LUT and blend images, has the FlutterImage render
 * them with the sent mode, scale type and intensity, and answers with JPEG bytes. "destroy" calls
 * globalExit and clears the field, so a later "init" can succeed.
 */
package com.belribex.flutter_wg;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Handles the "com.belribex.wg/image" channel and holds at most one FlutterImage at a time; "destroy"
 * must run before a second "init" can succeed.
 */
public class FlutterImagePlugin implements MethodChannel.MethodCallHandler {

    /**
     * Used only to post replies back to the UI thread through runOnUiThread.
     */
    private Activity mActivity;

    /**
     * Null until "init" decodes an image, and null again after "destroy"; while it is set, "init"
     * answers with an error.
     */
    private FlutterImage mImageFilter;

    /**
     * Instances come only from registerWith, which binds each one to a channel.
     */
    private FlutterImagePlugin(Activity activity) {
        mActivity = activity;
    }


    /**
     * Each call makes a new channel and a new handler with empty state on the engine's Dart
     * executor.
     */
    public static void registerWith(FlutterPlugin.FlutterPluginBinding flutterPluginBinding, ActivityPluginBinding activityPluginBinding) {
        MethodChannel channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "com.belribex.wg/image");
        FlutterImagePlugin instance = new FlutterImagePlugin(activityPluginBinding.getActivity());
        channel.setMethodCallHandler(instance);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Unchecked cast; every handler reads its keys from this map.
        Map<String, Object> arguments = (Map<String, Object>) call.arguments;
        switch (call.method) {
            case "init":
                handleFlutterCallInit(arguments, result);
                break;
            case "destroy":
                handleFlutterCallDestroy(arguments, result);
                break;
            case "render":
                handleFlutterCallRender(arguments, result);
                break;
            default:
                // Any other method name is answered as not implemented.
                result.notImplemented();
        }
    }

    /**
     * Replies with an error if an image is already loaded, or no "bytes" are sent, or they do not
     * decode. Otherwise the reply is sent later, from the FlutterImage callback.
     */
    private void handleFlutterCallInit(Map<String, Object> arguments, final MethodChannel.Result result) {
        if (mImageFilter != null) {
            result.error("", "", null);
            return;
        }
        byte[] bytes = (byte[]) arguments.get("bytes");
        if (bytes == null) {
            result.error("", "", null);
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            result.error("", "", null);
            return;
        }
        // The field is set before the scene finishes, so a "render" that arrives in between passes
        // the null check.
        mImageFilter = new FlutterImage(bitmap, new FlutterImage.FlutterImageCallback() {
            @Override
            public void onInitSceneFinished() {
                if (mActivity != null) {
                    // The callback's reply is posted through runOnUiThread, so result.success runs
                    // on the UI thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            result.success(null);
                        }
                    });
                }
            }
        });
    }

    private void handleFlutterCallDestroy(Map<String, Object> arguments, MethodChannel.Result result) {
        if (mImageFilter != null) {
            // globalExit runs before the reference is dropped; a "destroy" with no image still
            // answers success.
            mImageFilter.globalExit();
            mImageFilter = null;
        }
        result.success(null);
    }

    private void handleFlutterCallRender(final Map<String, Object> arguments, final MethodChannel.Result result) {
        if (mImageFilter == null) {
            result.error("", "", null);
            return;
        }
        // Taken now: a destroy on the UI thread may clear the field while the worker decodes.
        final FlutterImage imageFilter = mImageFilter;
        // A fresh thread per call keeps decoding, rendering and compressing off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A missing key, or bytes that do not decode, leave the bitmap null, and render
                // gets that null as is.
                byte[] lutBytes = (byte[]) arguments.get("lutBytes");
                Bitmap lutBitmap = null;
                if (lutBytes != null) {
                    lutBitmap = BitmapFactory.decodeByteArray(lutBytes, 0, lutBytes.length);
                }
                byte[] blendBytes = (byte[]) arguments.get("blendBytes");
                Bitmap blendBitmap = null;
                if (blendBytes != null) {
                    blendBitmap = BitmapFactory.decodeByteArray(blendBytes, 0, blendBytes.length);
                }
                // blendMode and blendScaleType must arrive as Dart ints; intensity must arrive as
                // a Dart double, or the Double cast fails.
                int blendMode = (int) arguments.get("blendMode");
                int blendScaleType = (int) arguments.get("blendScaleType");
                float alpha = ((Double) arguments.get("intensity")).floatValue();
                Bitmap outBitmap = imageFilter.render(lutBitmap,
                        blendBitmap,
                        blendMode,
                        blendScaleType,
                        alpha,
                        null);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG at quality 100; the format keeps no alpha channel.
                outBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] byteArray = baos.toByteArray();
                // The encoded bytes are handed back on the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        result.success(byteArray);
                    }
                });
            }
        }).start();
    }
}
