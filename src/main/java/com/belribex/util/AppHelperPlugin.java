/*
 * Registers the API helper channel handler through the older Registrar-based plugin entry point.
 */
package com.belribex.util;

import com.belribex.util.plugin.ApiHelperPlugin;

import io.flutter.plugin.common.PluginRegistry;

/**
 * App Helper plugin.
 */
public class AppHelperPlugin {
    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        ApiHelperPlugin.registerWith(registrar);
    }
}
