/*
 * Exposes WFileWriter objects to Dart over the "com.belribex.wfutil/wf_writer" channel, keyed by
 * wfId the same way as the reader. Calls that share an id add folders, files or byte data to one
 * writer, and finish is then called on it with the output argument. release drops the writer from
 * the map. The results of the put calls go back to Dart exactly as WFileWriter returns them.
 */
package com.belribex.wfutil;

import com.google.android.sdk.WFileWriter;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class WFileWriterPlugin implements MethodCallHandler {

    /**
     * One writer per wfId; a null wfId is a valid key that all such calls share.
     */
    private final Map<String, WFileWriter> wfWriterMap = new HashMap<String, WFileWriter>();

    static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "com.belribex.wfutil/wf_writer");
        channel.setMethodCallHandler(new WFileWriterPlugin());
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        String wfId = call.argument("wfId");
        // The writer is created before the method switch, so release on an unknown id creates an
        // entry and then removes it.
        WFileWriter wfWriter = getWFileWriter(wfId);
        switch (call.method) {
            case "putFolder": {
                String chunkParentPath = call.argument("chunkParentPath");
                String input = call.argument("input");
                Boolean skipInputTopFolder = call.argument("skipInputTopFolder");
                // A missing skipInputTopFolder defaults to false before unboxing.
                result.success(wfWriter.putFolder(chunkParentPath, input, skipInputTopFolder == null ? false : skipInputTopFolder));
            }
            break;
            case "putFile": {
                String chunkParentPath = call.argument("chunkParentPath");
                String input = call.argument("input");
                result.success(wfWriter.putFile(chunkParentPath, input));
            }
            break;
            case "putData": {
                String chunkParentPath = call.argument("chunkParentPath");
                String chunkName = call.argument("chunkName");
                // Dart Uint8List data arrives here as byte[].
                byte[] input = call.argument("input");
                result.success(wfWriter.putData(chunkParentPath, chunkName, input));
            }
            break;
            case "finish": {
                String output = call.argument("output");
                try {
                    result.success(wfWriter.finish(output));
                } catch (IOException e) {
                    e.printStackTrace();
                    result.success(null);
                }
            }
            break;
            case "reset": {
                wfWriter.reset();
                result.success(null);
            }
            break;
            case "release": {
                // A later call with this wfId gets a newly created writer from getWFileWriter.
                wfWriterMap.remove(wfId);
                result.success(null);
            }
            break;
            default:
                result.notImplemented();
                break;
        }
    }

    private WFileWriter getWFileWriter(final String wfId) {
        if (!wfWriterMap.containsKey(wfId)) {
            WFileWriter wfWriter = new WFileWriter();
            wfWriterMap.put(wfId, wfWriter);
        }
        return wfWriterMap.get(wfId);
    }
}
