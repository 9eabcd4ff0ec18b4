/*
 * Exposes one vibration call to Dart over the method channel "com.belribex.commons/vibrator".
 * Registration creates the channel with this object as its handler, and the activity callbacks
 * keep the current activity. A "vibrate" call lazily gets the system vibrator from that activity
 * and plays a short fixed pattern.
 */
package com.belribex.flutter_commons.plugins;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

public class VibratorPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {

    private MethodChannel methodChannel;

    private Activity activity;
    private Vibrator vibrator;

    /**
     * Embedding-v1 entry point: the registrar supplies the activity at once, so vibrate works
     * without waiting for the activity callbacks.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        VibratorPlugin vibratorPlugin = new VibratorPlugin();
        vibratorPlugin.onAttachedToEngine(registrar.activity(), registrar.messenger());
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // Under the v2 embedding no activity is known yet. onAttachedToActivity must run before
        // any vibrate call, because the vibrator lookup goes through activity.
        onAttachedToEngine(null, flutterPluginBinding.getFlutterEngine().getDartExecutor());
    }

    private void onAttachedToEngine(Activity activity, BinaryMessenger binaryMessenger) {
        this.activity = activity;
        this.methodChannel = new MethodChannel(binaryMessenger, "com.belribex.commons/vibrator");
        this.methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        activity = null;
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        switch (call.method) {
            case "vibrate" : {
                // The vibrator is looked up once and then reused for later calls.
                if (vibrator == null) {
                    vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                }
                // In the Vibrator pattern form the first value is a delay and the second an on
                // time: wait 200 ms, then vibrate 30 ms. Repeat index -1 plays the pattern once.
                long[] pattern = {
                    200, 30,
                };
                vibrator.vibrate(pattern, -1);
                result.success(null);
                break;
            }
        }
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // The activity may be recreated after a configuration change, so the new one replaces the
        // old.
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {

    }

}
