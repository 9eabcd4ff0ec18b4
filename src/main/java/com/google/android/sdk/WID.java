/*
 * Static wrappers around a native library that derive three identifier strings from an Android
 * Context and produce a signature for an app id and a given id. Each method forwards its arguments
 * unchanged, and the library loads when the class initializes.
 */
package com.google.android.sdk;

import android.content.Context;

public class WID {

    static {
        System.loadLibrary("edith");
    }


    public static String getWId(Context context) {
        return native_getWId(context);
    }

    public static String getAId(Context context) {
        return native_getAId(context);
    }

    public static String getIId(Context context) {
        return native_getIId(context);
    }

    public static String getWIdSign(Context context, String appId, String wid) {
        return native_getWIdSign(context, appId, wid);
    }

    private static native String native_getWId(Context context);

    private static native String native_getAId(Context context);

    private static native String native_getIId(Context context);

    private static native String native_getWIdSign(Context context, String appId, String wid);

}
