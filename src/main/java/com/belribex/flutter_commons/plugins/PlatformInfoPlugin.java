/*
 * Answers Dart queries about the device and the app from a DeviceInfo built once when the plugin
 * attaches, with the app channel and starter flag from PackerUtil stored on it. Most methods read
 * that cached object; the advertising and install ids are fetched from WID on each call with the
 * application context, and getSystemTime reads the clock per call. Numeric values such as API
 * level, platform version and elapsed time are sent to Dart as strings.
 */
package com.belribex.flutter_commons.plugins;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.google.android.sdk.WID;
import com.belribex.flutter_commons.app.DeviceInfo;
import com.belribex.flutter_commons.util.PackerUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Bridges "com.belribex.commons/platform_info". Device facts are collected once at attach and then
 * served from deviceInfo.
 */
public class PlatformInfoPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Registrar-based entry point: uses the registrar's context in place of the binding's
     * application context.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final PlatformInfoPlugin instance = new PlatformInfoPlugin();
        instance.onAttachedToEngine(registrar.context(), registrar.messenger());
    }


    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        //由于这里的初始化可以拿到 binding 所以获取 context 不一样，并且这里获取不到Activity
        onAttachedToEngine(binding.getApplicationContext(), binding.getFlutterEngine()
                .getDartExecutor());
    }

    /**
     * Only the channel and context are released; deviceInfo keeps its last values.
     */
    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        applicationContext = null;
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
    }

    private void onAttachedToEngine(Context context, BinaryMessenger messenger) {
        applicationContext = context;
        methodChannel = new MethodChannel(messenger, "com.belribex.commons/platform_info");
        methodChannel.setMethodCallHandler(this);
        // Built after applicationContext is assigned because create and both PackerUtil calls read
        // it; deviceInfo is null until this runs.
        deviceInfo=DeviceInfo.create(applicationContext,"","");
        deviceInfo.setAppChannel(PackerUtil.getChannel(applicationContext));
        deviceInfo.setStart(PackerUtil.isStarter(applicationContext));
    }

    //region MethodCallHandler

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "getPlatformUUID":
                result.success(deviceInfo.getUuid());
                break;
            case "getAppChannel":
                result.success(deviceInfo.getAppChannel());
                break;
            case "getAppIsStart":
                result.success(deviceInfo.isStart());
                break;
            case "getScreenWidth":
                result.success(deviceInfo.getWidth());
                break;
            case "getScreenHeight":
                result.success(deviceInfo.getHeight());
                break;
            case "getDeviceInfoJson":
                result.success(deviceInfo.toJson());
                break;
            case "getBrand":
                result.success(deviceInfo.getBrand());
                break;
            case "getModel":
                result.success(deviceInfo.getModel());
                break;
            // String.valueOf turns the numeric API level into text, so Dart receives a String here
            // rather than an int.
            case "getApiLevel":
                result.success(String.valueOf(deviceInfo.getApiLevel()));
                break;
            case "getPlatformVersion":
                result.success(String.valueOf(deviceInfo.getPlatformVersion()));
                break;
            case "getAdId":
                result.success(WID.getAId(applicationContext));
                break;
            // Always answers an empty string, with no platform lookup.
            case "getOaId":
                result.success("");
                break;
            case "getIId":
                result.success(WID.getIId(applicationContext));
                break;
            // elapsedRealtime is milliseconds since boot, including time spent in deep sleep, sent
            // as a decimal string.
            case "getSystemTime":
                result.success(String.valueOf(SystemClock.elapsedRealtime()));
                break;
            default:
                result.notImplemented();
                break;
        }
    }
    //endregion

    //region property
    private Context applicationContext;
    private MethodChannel methodChannel;
    private DeviceInfo deviceInfo;
    //endregion
}
