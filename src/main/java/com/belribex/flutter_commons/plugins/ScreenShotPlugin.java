/*
 * Lets Dart capture the current Activity window as PNG bytes, optionally without the status bar,
 * and start or stop a screenshot observer whose captured bytes come back through
 * onScreenShotResult. The Activity comes from registerWith or the ActivityAware callbacks and is
 * cleared on each detach. screenShotData enables the decor view's drawing cache, takes its bitmap,
 * crops it if asked, compresses it and then disables the cache again.
 */
package com.belribex.flutter_commons.plugins;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;

import com.belribex.flutter_commons.util.ScreenshotObserverHelper;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Bridges "com.belribex.commons/screen_shot". It captures the current window as PNG and relays
 * screenshot events through "onScreenShotResult".
 */
public class ScreenShotPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    /**
     * Registrar-based entry point: the registrar's activity is used at once, so captures work
     * without waiting for the ActivityAware callbacks.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final ScreenShotPlugin instance = new ScreenShotPlugin();
        instance.onAttachedToEngine(registrar.activity(), registrar.messenger());
    }


    /**
     * activity stays null here until onAttachedToActivity sets it.
     */
    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        //由于这里的初始化可以拿到 binding 所以获取 context 不一样，并且这里获取不到Activity
        onAttachedToEngine(null, binding.getFlutterEngine()
                .getDartExecutor());
    }

    /**
     * Clears the handler before dropping the channel so no further calls reach this instance.
     */
    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        activity = null;
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
    }

    private void onAttachedToEngine(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        methodChannel = new MethodChannel(messenger, "com.belribex.commons/screen_shot");
        methodChannel.setMethodCallHandler(this);
    }

    //region ActivityAware 监听activity的生命周期
    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        //用于插件中使用 activity
        this.activity = binding.getActivity();
    }

    /**
     * During a configuration change getScreenShotData answers null, since screenShotData returns
     * early without an Activity.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        this.activity = null;
    }

    /**
     * Picks up the recreated Activity after the configuration change.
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

        switch (call.method) {
            // The observer callback is created once and handed to every register call; it forwards
            // each capture to Dart through the channel held at the time it fires.
            case "screenshotObserver":
                Log.d("TAG", "Not screenshot event");
                if (callback == null) {
                    callback = new ScreenshotObserverHelper.ScreenshotObserverCallback() {
                        @Override
                        public void onResultCallback(byte[] screenshotData) {
                            methodChannel.invokeMethod("onScreenShotResult", screenshotData);
                        }
                    };
                }
                ScreenshotObserverHelper.initFileScreenshotObserver(activity, callback);
                result.success(null);
                break;
            // The current activity is passed, so it should be the same Activity that was given
            // when the observer was registered.
            case "unRegister":
                ScreenshotObserverHelper.onDestroy(activity);
                result.success(null);
                break;
            case "getScreenShotData":
                // An absent or null argument, or one whose lookup throws, leaves false, so the
                // status bar is cropped off by default.
                Boolean hasStatusBar = false;
                try {
                    hasStatusBar = call.argument("containStatusBar");
                    if (null == hasStatusBar) hasStatusBar = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The bytes are produced synchronously on the platform thread from the Activity's
                // window; with no Activity attached the answer is null.
                result.success(screenShotData(hasStatusBar, activity));
                break;
            default:
                result.notImplemented();
                break;
        }
    }
    //endregion

    private static byte[] screenShotData(boolean hasStatusBar, Activity activity) {
        // Without an Activity there is no window to draw from, so the caller gets null.
        if (activity == null) {
            return null;
        }
        //获取屏幕（从根视图开始截图）
        View cacheView = activity.getWindow().getDecorView();

        //允许当前windown支持保存缓存信息
        cacheView.setDrawingCacheEnabled(true);
        //开启此视图的缓存,此视图内容的任何更新都将导致缓存失效
        cacheView.buildDrawingCache();
        //从缓存中获取视图缓存
        Bitmap bitmap = cacheView.getDrawingCache();
        //不带状态栏的截图
        if (!hasStatusBar) {
            // The status bar height becomes the top offset of the crop and is subtracted from the
            // height; e.g. a 1080x2400 cache with a frame top of 80 becomes 1080x2320 starting at
            // row 80.
            int statusBarHeight = getStatusBarHeight(cacheView);
            int height = bitmap.getHeight() - statusBarHeight;
            bitmap = Bitmap.createBitmap(bitmap, 0, statusBarHeight, bitmap.getWidth(), height);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //关闭视图缓存
        cacheView.setDrawingCacheEnabled(false);
        // The cache is disabled before returning; the bytes stay readable because closing a
        // ByteArrayOutputStream does not discard its buffer.
        return baos.toByteArray();
    }

    /**
     * Takes the top edge of the window's visible display frame as the status bar height.
     */
    private static int getStatusBarHeight(View cacheView) {
        //测量使用矩形工作区
        Rect frame = new Rect();
        cacheView.getWindowVisibleDisplayFrame(frame);
        // 状态栏高度
        return frame.top;
    }


    //region property
    private Activity activity;
    private MethodChannel methodChannel;
    /**
     * Created lazily on the first screenshotObserver call and reused after that.
     */
    private ScreenshotObserverHelper.ScreenshotObserverCallback callback;
    //endregion
}
