/*
 * Groups a fixed set of sub-plugins behind one Flutter plugin entry point. With embedding v1,
 * registerWith passes the same registrar to each sub-plugin's own registerWith. With v2,
 * onAttachedToEngine creates one instance of each sub-plugin into a set the first time it runs. It
 * then adds the whole set to the engine's plugin registry, which attaches each one.
 * onDetachedFromEngine removes them again by class, and the handler itself answers every call with
 * notImplemented.
 */
package com.belribex.flutter_commons;

import androidx.annotation.NonNull;

import com.belribex.flutter_commons.plugins.AndroidDownloadServicePlugin;
import com.belribex.flutter_commons.plugins.AppEnvironmentPlugin;
import com.belribex.flutter_commons.plugins.GallerySaverPlugin;
import com.belribex.flutter_commons.plugins.ImagePlugin;
import com.belribex.flutter_commons.plugins.LayoutAdjustResizePlugin;
import com.belribex.flutter_commons.plugins.MarketPlugin;
import com.belribex.flutter_commons.plugins.PermissionRequesterPlugin;
import com.belribex.flutter_commons.plugins.PhotoHelperPlugin;
import com.belribex.flutter_commons.plugins.PlatformInfoPlugin;
import com.belribex.flutter_commons.plugins.ScreenShotPlugin;
import com.belribex.flutter_commons.plugins.SoundPoolPlugin;
import com.belribex.flutter_commons.plugins.VibratorPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashSet;
import java.util.Set;

public class FlutterCommonsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Filled on the first engine attach and never cleared, so a later attach re-adds the same
     * sub-plugin instances instead of new ones.
     */
    private Set<FlutterPlugin> flutterPluginSet = new HashSet<>();

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        // With v1, each sub-plugin builds and binds its own instance against this registrar, and
        // the set below plays no part.
        AndroidDownloadServicePlugin.registerWith(registrar);
        AppEnvironmentPlugin.registerWith(registrar);
        GallerySaverPlugin.registerWith(registrar);
        PermissionRequesterPlugin.registerWith(registrar);
        PlatformInfoPlugin.registerWith(registrar);
        SoundPoolPlugin.registerWith(registrar);
        ScreenShotPlugin.registerWith(registrar);
        ImagePlugin.registerWith(registrar);
        MarketPlugin.registerWith(registrar);
        PhotoHelperPlugin.registerWith(registrar);
        VibratorPlugin.registerWith(registrar);
        LayoutAdjustResizePlugin.registerWith(registrar);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        if (flutterPluginSet.isEmpty()) {
            flutterPluginSet.add(new AndroidDownloadServicePlugin());
            flutterPluginSet.add(new AppEnvironmentPlugin());
            flutterPluginSet.add(new GallerySaverPlugin());
            flutterPluginSet.add(new PermissionRequesterPlugin());
            flutterPluginSet.add(new PlatformInfoPlugin());
            flutterPluginSet.add(new SoundPoolPlugin());
            flutterPluginSet.add(new ScreenShotPlugin());
            flutterPluginSet.add(new ImagePlugin());
            flutterPluginSet.add(new MarketPlugin());
            flutterPluginSet.add(new PhotoHelperPlugin());
            flutterPluginSet.add(new VibratorPlugin());
            flutterPluginSet.add(new LayoutAdjustResizePlugin());
        }

        // Hands the whole set to the engine's plugin registry, which attaches each sub-plugin to
        // the engine in turn.
        flutterPluginBinding.getFlutterEngine().getPlugins().add(flutterPluginSet);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        for (FlutterPlugin flutterPlugin : flutterPluginSet) {
            // Removal goes by class, so the registry detaches whichever instance of that class it
            // currently holds.
            binding.getFlutterEngine().getPlugins().remove(flutterPlugin.getClass());
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Every call that reaches this handler is answered with notImplemented; the sub-plugins
        // serve their own channels.
        result.notImplemented();
    }

}
