/*
 * Answers calls on the "com.belribex.util/ApiHelper" channel that sign a request or that save and
 * load an order record. For signing, onMethodCall copies the headers, queries and contents maps
 * into String-to-String maps. It then picks a WASSign method by content type, so only one of
 * queries, contents or contentMd5Base64 reaches the signer. The order calls convert between a Dart
 * map and WASOrder.Order. The failure paths that are handled reply through success with null or
 * false rather than with an error.
 */
package com.belribex.util.plugin;

import com.google.android.sdk.WASOrder;
import com.google.android.sdk.WASSign;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Handles "getApiSign", "saveWasOrder" and "loadWasOrder" on the "com.belribex.util/ApiHelper"
 * channel.
 */
public class ApiHelperPlugin implements MethodCallHandler {

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        // Each registration creates a new handler, which holds no fields, so one instance is as
        // good as another.
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "com.belribex.util/ApiHelper");
        channel.setMethodCallHandler(new ApiHelperPlugin());
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        if (call.method.equals("getApiSign")) {
            String appKey = call.argument("appKey");
            String httpMethod = call.argument("httpMethod");
            String apiPath = call.argument("path");
            Map headers = call.argument("headers");
            // Values are turned into strings because the signers take Map<String, String> while
            // Dart numbers and booleans arrive boxed. A null value becomes "", so {page: 2, q:
            // null} gives {"page": "2", "q": ""}. Keys must be Strings, or the loop's implicit
            // cast throws ClassCastException. A missing map leaves an empty map, never null.
            Map<String, String> headersMap = new HashMap<>();
            if (null != headers) {
                Set<String> keys = headers.keySet();
                for(String key: keys){
                    Object value = headers.get(key);
                    if(null == value){
                        value = "";
                    }
                    headersMap.put(key, value.toString());
                }
            }
            Map queries = call.argument("queries");
            // Same conversion as the headers; only the form signer uses these.
            Map<String, String> queriesMap = new HashMap<>();
            if (null != queries) {
                Set<String> keys = queries.keySet();
                for(String key: keys){
                    Object value = queries.get(key);
                    if(null == value){
                        value = "";
                    }
                    queriesMap.put(key, value.toString());
                }
            }
            // Only the binary content types below use this value, and it is passed on without
            // conversion.
            String contentMd5Base64 = call.argument("contentMd5Base64");
            Map contents = call.argument("contents");
            // Same conversion again; only the multipart signer uses these.
            Map<String, String> contentsMap = new HashMap<>();
            if (null != contents) {
                Set<String> keys = contents.keySet();
                for(String key: keys){
                    Object value = contents.get(key);
                    if(null == value){
                        value = "";
                    }
                    contentsMap.put(key, value.toString());
                }
            }
            String contentType = call.argument("contentType");
            if (null != contentType){
                // Only the listed content types are signed; any other type answers null, like a
                // missing one.
                switch (contentType){
                    case "application/x-www-form-urlencoded":
                        result.success(signForm(appKey, httpMethod, apiPath, headersMap, queriesMap));
                        break;
                    case "multipart/form-data":
                        result.success(signMultipart(appKey, httpMethod, apiPath, headersMap, contentsMap));
                        break;
                    case "application/json":
                    case "application/xml":
                    case "application/text":
                    case "application/octet-stream":
                        // These four types share one signer, which takes contentMd5Base64 in place
                        // of a field map.
                        result.success(signBinary(appKey, httpMethod, apiPath, headersMap, contentMd5Base64));
                        break;
                    default:
                        result.success(null);
                        break;
                }
            }else{
                result.success(null);
            }
        } else if(call.method.equals("saveWasOrder")){
            handleSaveWasOrder(call, result);
        } else if(call.method.equals("loadWasOrder")){
            handleLoadWasOrder(call, result);
        } else {
            result.notImplemented();
        }
    }

    /**
     * The three sign helpers forward to WASSign unchanged, including any null argument.
     */
    private String signForm(String appKey, String httpMethod, String apiPath, Map<String, String> headers, Map<String, String> queries){
        return WASSign.signForm(appKey, httpMethod, apiPath, headers, queries);
    }

    private String signBinary(String appKey, String httpMethod, String apiPath, Map<String, String> headers, String contentMd5Base64){
        return  WASSign.signBinary(appKey, httpMethod, apiPath, headers, contentMd5Base64);
    }

    private String signMultipart(String appKey, String httpMethod, String apiPath, Map<String, String> headers, Map<String, String> contents){
        return  WASSign.signMultipart(appKey, httpMethod, apiPath, headers, contents);
    }

    private void handleSaveWasOrder(MethodCall call, Result result) {
        // The cast is unchecked because Dart map values arrive as Objects, so uid and expiresTime
        // are converted by hand below.
        Map<String, Object> orderMap = call.argument("orderInfo");
        if (null == orderMap) {
            // A missing orderInfo answers false without calling save.
            result.success(false);
            return;
        }
        // A uid that is not a String throws ClassCastException here, before any save, and a
        // missing uid becomes null.
        String uid = (String) orderMap.get("uid");
        long expiresTime = 0;
        try {
            // If "expiresTime" is absent or not a number, expiresTime stays 0. Dart sends small
            // values as Integer and large ones as Long.
            expiresTime = ((Number) orderMap.get("expiresTime")).longValue();
        } catch (Exception e) {
        }
        WASOrder.Order wasOrder = new WASOrder.Order(uid, expiresTime);
        try {
            // Only IOException is mapped to false; true means that save returned normally.
            WASOrder.save(wasOrder);
            result.success(true);
        } catch (IOException e) {
            result.success(false);
        }
    }

    private void handleLoadWasOrder(MethodCall call, Result result) {
        String uid = call.argument("uid");
        try {
            WASOrder.Order order = WASOrder.load(uid);
            // A missing order and an IOException both answer null, so Dart cannot tell them apart.
            if (null == order) {
                result.success(null);
                return;
            }
            Map<String, Object> orderMap = new HashMap<>();
            // These keys mirror what saveWasOrder reads, so Dart can send the returned map back as
            // orderInfo.
            orderMap.put("uid", order.getUid());
            orderMap.put("expiresTime", order.getExpiresTime());
            result.success(orderMap);
        } catch (IOException e) {
            result.success(null);
        }
    }
}
