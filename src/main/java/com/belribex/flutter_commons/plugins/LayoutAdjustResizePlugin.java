/*
 * Connects a Dart method channel to a helper that reports layout height changes for the current
 * activity, and forwards each reported height back to Dart as a "layoutResize" call. The channel
 * exists from engine attach to engine detach, while the helper exists only between an activity
 * attach and the matching detach. Dart is expected to call "onLayoutResize" to install the
 * forwarding callback, then "register" and "unRegister" to start and stop it. Calls that arrive
 * while no helper exists do nothing.
 */
package com.belribex.flutter_commons.plugins;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.belribex.flutter_commons.util.LayoutAdjustResizeHelper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Bridges the "com.belribex.commons/layoutAdjustResize" channel to a LayoutAdjustResizeHelper. Every
 * call is answered with success(null) even when no helper exists yet, so Dart cannot tell whether
 * the call took effect.
 */
public class LayoutAdjustResizePlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    private Activity activity;
    private MethodChannel methodChannel;
    private LayoutAdjustResizeHelper layoutAdjustResizeHelper;

    /**
     * Entry point for the older registrar embedding. The activity is passed in directly, but no
     * helper is built on this path, because only onAttachedToActivity creates one.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        new LayoutAdjustResizePlugin().onAttachedToEngine(registrar.activity(), registrar.messenger());
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Under the plugin binding the activity is not known yet; it arrives later through
        // onAttachedToActivity.
        onAttachedToEngine(null, binding.getFlutterEngine().getDartExecutor());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        activity = null;
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
    }

    private void onAttachedToEngine(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        methodChannel = new MethodChannel(messenger, "com.belribex.commons/layoutAdjustResize");
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        // The helper is bound to one activity; it is dropped when that activity detaches, and
        // built again for the next one.
        if (layoutAdjustResizeHelper == null) {
            layoutAdjustResizeHelper = new LayoutAdjustResizeHelper(activity);
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Clearing the helper means a fresh one is built on reattach. The callback set earlier
        // through onLayoutResize is not handed to the new helper, so Dart has to install it again.
        activity = null;
        layoutAdjustResizeHelper = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
        layoutAdjustResizeHelper = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "onLayoutResize":
                if (layoutAdjustResizeHelper != null) {
                    layoutAdjustResizeHelper.setCallback(new LayoutAdjustResizeHelper.Callback() {
                        @Override
                        public void onLayoutResize(int height) {
                            // Guards against a height reported after the engine detached, when
                            // methodChannel has been set to null.
                            if (methodChannel != null) {
                                methodChannel.invokeMethod("layoutResize", height);
                            }
                        }
                    });
                }
                result.success(null);
                break;
            case "register":
                if (layoutAdjustResizeHelper != null) {
                    layoutAdjustResizeHelper.register();
                }
                result.success(null);
                break;
            case "unRegister":
                if (layoutAdjustResizeHelper != null) {
                    layoutAdjustResizeHelper.unRegister();
                }
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}
