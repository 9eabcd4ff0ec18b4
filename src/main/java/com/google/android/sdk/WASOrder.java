/*
 * Bridges to a native library that saves, loads and removes an Order record, which pairs a uid
 * with an expiry time and is keyed by app key. Each public method forwards directly to a native
 * method, and the static initializer loads the library so that those methods can bind before any
 * call.
 */
package com.google.android.sdk;

import java.io.IOException;

public class WASOrder {

    static {
        System.loadLibrary("was");
    }

    public static void save(Order order) throws IOException {
        native_save(order);
    }

    /**
     * Returns whatever object the native code builds, and any IOException raised there reaches the
     * caller.
     */
    public static Order load(String appKey) throws IOException {
        return native_load(appKey);
    }

    public static void remove(String appKey) {
        native_remove(appKey);
    }


    /**
     * JNI binds these natives by class, name and parameter types, so changing a signature here
     * breaks the link to the library.
     */
    private static native void native_save(Order order) throws IOException;

    private static native Order native_load(String appKey) throws IOException;

    private static native void native_remove(String appKey);


    public static class Order {
        private String uid;
        private long expiresTime;

        public Order(String uid, long expiresTime) {
            this.uid = uid;
            this.expiresTime = expiresTime;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public long getExpiresTime() {
            return expiresTime;
        }

        public void setExpiresTime(long expiresTime) {
            this.expiresTime = expiresTime;
        }

        @Override
        public String toString() {
            return "Order{" +
                    "uid='" + uid + '\'' +
                    ", expiresTime=" + expiresTime +
                    '}';
        }
    }

}
