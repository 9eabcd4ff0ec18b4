/*
 * Opens the app's store page when Dart calls "toMarket", passing the current package name and the
 * store package list from MarketUtils. At most one Dart call is held in mResult, and a new call
 * first answers the previous one with false. The reply is true once the launch call returns, or
 * false if the failure callback runs before that.
 */
package com.belribex.flutter_commons.plugins;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.belribex.flutter_commons.util.MarketUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class MarketPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    private Activity activity;
    private MethodChannel methodChannel;
    private MethodChannel.Result mResult;

    public static void registerWith(PluginRegistry.Registrar registrar) {
        new MarketPlugin().onAttachedToEngine(registrar.activity(), registrar.messenger());
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        onAttachedToEngine(null, binding.getFlutterEngine().getDartExecutor());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        activity = null;
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
    }

    private void onAttachedToEngine(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        methodChannel = new MethodChannel(messenger, "com.belribex.commons/market");
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result callResult) {
        // Settles any earlier call that is still waiting, answering it with false before the new
        // one takes its place.
        result(false);
        mResult = callResult;
        // Any other method name stays stored, unanswered, until the next call answers it with
        // false.
        if ("toMarket".equals(call.method)) {
            MarketUtils.launchAppDetail(activity, activity.getPackageName(), MarketUtils.PKGS, new MarketUtils.Callback() {
                @Override
                public void onFailed() {
                    MarketPlugin.this.result(false);
                }
            });
            // If onFailed already ran synchronously, it sent false and cleared mResult, so this
            // true is dropped. Otherwise true is sent, and a later onFailed finds nothing to
            // answer.
            result(true);
        }
    }

    /**
     * Replies at most once per stored result. The field is cleared after use, so repeated calls
     * for the same result do nothing.
     */
    private void result(Object result) {
        if (mResult != null) {
            mResult.success(result);
        }
        mResult = null;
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
}
