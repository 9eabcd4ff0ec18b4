/*
 * Java front end for a native reader that lists and loads entries from a data source given as a
 * URL string or a byte array. Each instance owns native state whose handle is kept in
 * nativeContext: the constructor creates it, setDataSource supplies the source for list and load,
 * and finalize releases it. A flag shared across the class makes native_init run only for the
 * first instance.
 */
package com.google.android.sdk;

import java.io.IOException;

public class WFileReader {


    static {
        System.loadLibrary("friday");
    }

    /**
     * Shared by every instance; once it is true, constructors only call native_setup.
     */
    private static boolean isInitJni = false;

    public WFileReader() {
        if (!isInitJni) {
            isInitJni = true;
            native_init();
        }
        native_setup();
    }

    public void setDataSource(String url) throws IOException {
        native_setDataSource(url);
    }

    public void setDataSource(byte[] bytes) throws IOException {
        native_setDataSource(bytes);
    }

    public WFileChunk[] list(String path) {
        return native_list(path);
    }

    public byte[] load(String path) {
        return native_load(path);
    }

    public String getVersion() {
        return native_getVersion();
    }

    public void reset() {
        native_reset();
    }


    /**
     * With no explicit close method, the native state is held until the garbage collector
     * finalizes this object.
     */
    @Override
    protected void finalize() throws Throwable {
        native_finalize();
        super.finalize();
    }

    // Handle to the native reader, managed by the native library
    private long nativeContext;

    private static native void native_init();

    private native void native_setup();

    private native void native_finalize();

    private native void native_setDataSource(String url) throws IOException;

    private native void native_setDataSource(byte[] path) throws IOException;

    private native String native_getVersion();

    private native byte[] native_load(String path);

    private native WFileChunk[] native_list(String path);

    private native void native_reset();


    /**
     * Only getters are present, so Java code reads these fields and does not set them; arrays of
     * this type are what list returns.
     */
    public static class WFileChunk {
        private String path;
        private boolean isDir;

        public String getPath() {
            return path;
        }

        public boolean isDir() {
            return isDir;
        }


        @Override
        public String toString() {
            return "WFileChunk {" +
                    "path='" + path + '\'' +
                    ", isDir=" + isDir +
                    '}';
        }
    }

}
