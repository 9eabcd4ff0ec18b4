/*
 * Exposes WFileReader objects to Dart over the "com.belribex.wfutil/wf_reader" channel, one for
 * each wfId string. onMethodCall first looks up or creates the reader for the call's wfId, then
 * runs the named operation on it. The same reader object therefore serves every later call with
 * that id until release drops it from the map. list replies with its chunks as a JSON string, and
 * load replies with raw bytes.
 */
package com.belribex.wfutil;

import com.google.android.sdk.WFileReader;
import com.google.android.sdk.WFileReader.WFileChunk;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WFileReaderPlugin implements MethodCallHandler {

    /**
     * Keyed by wfId; HashMap accepts a null key, so all calls without a wfId share one reader.
     */
    private final Map<String, WFileReader> wfReaderMap = new HashMap<String, WFileReader>();

    static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "com.belribex.wfutil/wf_reader");
        channel.setMethodCallHandler(new WFileReaderPlugin());
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        String wfId = call.argument("wfId");
        // The reader is fetched or created before the method name is checked, so even release and
        // unknown methods create an entry for a new id.
        WFileReader wfReader = getWFileReader(wfId);
        switch (call.method) {
            case "setDataSource": {
                String wfPath = call.argument("wfPath");
                try {
                    wfReader.setDataSource(wfPath);
                    result.success(true);
                } catch (IOException e) {
                    e.printStackTrace();
                    result.success(false);
                }
            }
            break;
            case "setDataSourceWithWFData": {
                byte[] wfData = call.argument("wfData");
                try {
                    wfReader.setDataSource(wfData);
                    result.success(true);
                } catch (IOException e) {
                    e.printStackTrace();
                    result.success(false);
                }
            }
            break;
            case "version": {
                result.success(wfReader.getVersion());
            }
            break;
            case "list": {
                String chunkParentPath = call.argument("chunkParentPath");
                try {
                    WFileChunk[] wfileChunks = wfReader.list(chunkParentPath);
                    // Each chunk becomes an object with isDir and path, so a single folder gives a
                    // one-element array such as [{"isDir":true,"path":"x"}].
                    JSONArray chunks = new JSONArray();
                    for (WFileChunk wfileChunk : wfileChunks) {
                        JSONObject chunk = new JSONObject();
                        chunk.put("isDir", wfileChunk.isDir());
                        chunk.put("path", wfileChunk.getPath());
                        chunks.put(chunk);
                    }
                    result.success(chunks.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.success("");
                }
            }
            break;
            case "load": {
                String chunkPath = call.argument("chunkPath");
                byte[] bytes = wfReader.load(chunkPath);
                // The standard codec delivers the byte array to Dart as a Uint8List.
                result.success(bytes);
            }
            break;
            case "reset": {
                wfReader.reset();
                result.success(null);
            }
            break;
            case "release": {
                // After removal, a later call with this wfId starts with a newly created reader.
                wfReaderMap.remove(wfId);
                result.success(null);
            }
            break;
            default:
                result.notImplemented();
                break;
        }
    }

    private WFileReader getWFileReader(final String wfId) {
        // Creates one reader per id on first use; later calls with the same id get the same
        // instance.
        if (!wfReaderMap.containsKey(wfId)) {
            WFileReader wfReader = new WFileReader();
            wfReaderMap.put(wfId, wfReader);
        }
        return wfReaderMap.get(wfId);
    }
}
