/*
 * Reports device-environment checks from AppSecurity to Dart over the channel
 * com.belribex.commons/app_environment_plugin. Both embeddings go through the private
 * onAttachedToEngine, which stores the application context and binds the channel, and engine
 * detach clears both. getPhoneStatus bundles the root, dual-app and emulator results into one map,
 * while each of the other three methods returns a single check. Two of the checks take the stored
 * context, so calls are only served between attach and detach.
 */
package com.belribex.flutter_commons.plugins;

import android.content.Context;

import androidx.annotation.NonNull;

import com.belribex.wp.AppSecurity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class AppEnvironmentPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private Context applicationContext;
    private MethodChannel methodChannel;

    /**
     * Plugin registration. This plugin is for android embedding v1.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final AppEnvironmentPlugin instance = new AppEnvironmentPlugin();
        // v1 registration takes the context and messenger straight from the registrar, and both
        // paths meet in the private onAttachedToEngine.
        instance.onAttachedToEngine(registrar.context(), registrar.messenger());
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        onAttachedToEngine(binding.getApplicationContext(), binding.getFlutterEngine().getDartExecutor());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        applicationContext = null;
        // Clearing the handler before dropping the channel stops further Dart calls from reaching
        // this instance once its context is gone.
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
    }

    private void onAttachedToEngine(Context applicationContext, BinaryMessenger binaryMessenger) {
        this.applicationContext = applicationContext;

        methodChannel = new MethodChannel(binaryMessenger, "com.belribex.commons/app_environment_plugin");
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "getPhoneStatus":
                // Runs all three checks and returns them together under the keys root, dualApp and
                // emulator, with Boolean, int and String values as the checks give them.
                Boolean isRoot = AppSecurity.checkRoot();
                int isDualApp = AppSecurity.checkDualApp(applicationContext);
                String isEmulator = AppSecurity.checkEmulator(applicationContext);
                Map map = new HashMap();
                map.put("root", isRoot);
                map.put("dualApp", isDualApp);
                map.put("emulator", isEmulator);
                result.success(map);
                break;
            case "getPhoneRoot":
                result.success(AppSecurity.checkRoot());
                break;
            case "getPhoneDualApp":
                // The dual-app and emulator checks need the context, so these calls depend on an
                // attach having stored it.
                result.success(AppSecurity.checkDualApp(applicationContext));
                break;
            case "getPhoneEmulator":
                result.success(AppSecurity.checkEmulator(applicationContext));
                break;
            default:
                // Any other method name gets notImplemented, which Dart sees as a missing-plugin
                // error.
                result.notImplemented();
                break;
        }
    }

}
