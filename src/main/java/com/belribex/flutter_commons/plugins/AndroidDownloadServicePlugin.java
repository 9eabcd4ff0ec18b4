/*
 * Bridges a Flutter method channel to DownLoadService: it keeps the application context while
 * attached to an engine and forwards each "startDownloadService" call's arguments to that service.
 * Both the binding path and the older registrar path run the same private attach step, and
 * detaching clears the context and removes the channel handler.
 */
package com.belribex.flutter_commons.plugins;

import android.content.Context;

import androidx.annotation.NonNull;

import com.belribex.flutter_commons.service.DownLoadService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Starts DownLoadService from "com.belribex.commons/android_download_service".
 */
public class AndroidDownloadServicePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private Context applicationContext;
    private MethodChannel methodChannel;

    /**
     * Entry for the older plugin registrar, which supplies the context and messenger directly
     * instead of a binding.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        new AndroidDownloadServicePlugin().onAttachedToEngine(registrar.context(), registrar.messenger());
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        onAttachedToEngine(binding.getApplicationContext(), binding.getFlutterEngine().getDartExecutor());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        applicationContext = null;
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
    }

    private void onAttachedToEngine(Context applicationContext, BinaryMessenger messenger) {
        this.applicationContext = applicationContext;
        methodChannel = new MethodChannel(messenger, "com.belribex.commons/android_download_service");
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if ("startDownloadService".equals(call.method)) {
            // Read as a boxed Boolean because the argument may be absent; null counts as false.
            // The other arguments are passed on unchecked and may be null.
            Boolean isUpdateApk = call.argument("isUpdateApk");
            DownLoadService.startDownloadService(applicationContext,
                    call.argument("url"),
                    call.argument("md5"),
                    isUpdateApk != null && isUpdateApk,
                    call.argument("downloadDir"),
                    call.argument("fileName"));
            // The reply goes back as soon as the service is asked to start; it does not wait for
            // the download.
            result.success(null);
        } else {
            result.notImplemented();
        }
    }
}
