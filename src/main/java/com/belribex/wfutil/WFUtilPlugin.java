/*
 * Registers both the wf reader and the wf writer channel handlers through the Registrar entry
 * point.
 */
package com.belribex.wfutil;

import io.flutter.plugin.common.PluginRegistry;

/**
 * wf util plugin.
 */
public class WFUtilPlugin {
    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        WFileReaderPlugin.registerWith(registrar);
        WFileWriterPlugin.registerWith(registrar);
    }
}
