package com.belribex.flutter_wg;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Registers the core and image channels when an activity attaches, using the engine binding saved
 * earlier.
 */
public class FlutterWgPlugin implements FlutterPlugin, ActivityAware {

    private FlutterPluginBinding flutterPluginBinding;
    private boolean handlersRegistered;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        flutterPluginBinding = binding;
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // If this happens before the activity attaches, onAttachedToActivity will throw on the
        // null binding.
        flutterPluginBinding = null;
    }

    @Override
    public void onDetachedFromActivity() {
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        // The handlers, and the engines they hold, are built once per engine; they use the activity
        // only to reach the UI thread, so they serve on after a configuration change.
        if (handlersRegistered) {
            return;
        }
        handlersRegistered = true;
        MethodChannel channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(),
                "com.belribex.wg/core");
        channel.setMethodCallHandler(new FlutterWgImpl(activityPluginBinding.getActivity(),
                flutterPluginBinding.getFlutterEngine().getRenderer(),
                channel
        ));
        FlutterImagePlugin.registerWith(flutterPluginBinding, activityPluginBinding);
    }

    /**
     * Detaching does nothing, and reattaching keeps the handlers built at the first attach.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityPluginBinding) {
        onAttachedToActivity(activityPluginBinding);
    }

    /** Plugin registration. */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        MethodChannel channel = new MethodChannel(registrar.messenger(), "com.belribex.wg/core");
        channel.setMethodCallHandler(new FlutterWgImpl(registrar.activity(),
                registrar.textures(),
                channel
        ));
    }
}
