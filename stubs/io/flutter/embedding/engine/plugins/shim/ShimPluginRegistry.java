// Stand-in for Flutter's ShimPluginRegistry (the Flutter embedding is a host program): v1
// registrars over a v2 engine.
package io.flutter.embedding.engine.plugins.shim;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.TextureRegistry;

public class ShimPluginRegistry {
    private final FlutterEngine flutterEngine;

    public ShimPluginRegistry(FlutterEngine flutterEngine) {
        this.flutterEngine = flutterEngine;
    }

    /**
     * The key is ignored here, so a reused key gives another registrar; Flutter's shim throws.
     */
    public PluginRegistry.Registrar registrarFor(String pluginKey) {
        return new PluginRegistry.Registrar() {
            @Override
            public Activity activity() {
                ActivityPluginBinding binding = flutterEngine.getActivityPluginBinding();
                return binding == null ? null : binding.getActivity();
            }

            @Override
            public Context context() {
                return flutterEngine.getApplicationContext();
            }

            @Override
            public BinaryMessenger messenger() {
                return flutterEngine.getDartExecutor();
            }

            @Override
            public TextureRegistry textures() {
                return flutterEngine.getRenderer();
            }

            @Override
            public PluginRegistry.Registrar addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
                ActivityPluginBinding binding = flutterEngine.getActivityPluginBinding();
                // With no activity attached, the listener is dropped; Flutter's shim keeps it and
                // adds it once an activity attaches.
                if (binding != null) {
                    binding.addRequestPermissionsResultListener(listener);
                }
                return this;
            }

            @Override
            public PluginRegistry.Registrar addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
                ActivityPluginBinding binding = flutterEngine.getActivityPluginBinding();
                if (binding != null) {
                    binding.addActivityResultListener(listener);
                }
                return this;
            }
        };
    }
}
