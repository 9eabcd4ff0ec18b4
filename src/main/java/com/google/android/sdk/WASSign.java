/*
 * Computes request signatures in a native library from an app key, an HTTP method, a URL, headers
 * and a body, where the body is given as form fields, a raw string or multipart fields. Each
 * public method passes its arguments unchanged to a native method with the same parameters, and
 * the library loads once when the class initializes.
 */
package com.google.android.sdk;

import java.util.Map;

public class WASSign {

    static {
        System.loadLibrary("was");
    }


    /**
     * IllegalArgumentException is unchecked, so callers are not forced to catch it; any rejection
     * of the inputs happens on the native side.
     */
    public static String signForm(String appKey, String method, String url, Map<String, String> headerParams, Map<String, String> bodyParams) throws IllegalArgumentException {
        return native_signForm(appKey, method, url, headerParams, bodyParams);
    }

    public static String signBinary(String appKey, String method, String url, Map<String, String> headerParams, String content) throws IllegalArgumentException {
        return native_signBinary(appKey, method, url, headerParams, content);
    }

    public static String signMultipart(String appKey, String method, String url, Map<String, String> headerParams, Map<String, String> bodyParams) throws IllegalArgumentException {
        return native_signMultipart(appKey, method, url, headerParams, bodyParams);
    }

    private static native String native_signForm(String appKey, String method, String url, Map<String, String> headerParams, Map<String, String> bodyParams) throws IllegalArgumentException;

    private static native String native_signBinary(String appKey, String method, String url, Map<String, String> headerParams, String content) throws IllegalArgumentException;

    private static native String native_signMultipart(String appKey, String method, String url, Map<String, String> headerParams, Map<String, String> bodyParams) throws IllegalArgumentException;
}
