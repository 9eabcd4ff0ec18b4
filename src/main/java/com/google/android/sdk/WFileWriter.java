/*
 * Java front end for a native writer that adds folders, files and in-memory bytes as root and path
 * entries, then completes the output with finish. Each instance holds a native handle in
 * nativeContext, which the constructor creates and finalize frees. A flag shared across the class
 * runs native_init only once.
 */
package com.google.android.sdk;

import java.io.IOException;

public class WFileWriter {

    static {
        System.loadLibrary("friday");
    }

    private static boolean isInitJni = false;

    public WFileWriter() {
        if (!isInitJni) {
            isInitJni = true;
            native_init();
        }
        native_setup();
    }


    @Override
    protected void finalize() throws Throwable {
        native_finalize();
        super.finalize();
    }

    /**
     * The int results come straight from native code and are returned without checks, so their
     * meaning is set by the library.
     */
    public int putFolder(String root, String path, boolean isMatchContent) {
        return native_putFolder(root, path, isMatchContent);
    }

    public int putFile(String root, String path) {
        return native_putFile(root, path);
    }

    public int putData(String root, String path, byte[] content) {
        return native_putData(root, path, content);
    }

    public String finish(String path) throws IOException {
        return native_finish(path);
    }

    private static native void native_init();

    private native void native_setup();

    private native void native_finalize();

    private native String native_finish(String path) throws IOException;

    private native int native_putFolder(String root, String path, boolean isMatchContent);

    private native int native_putFile(String root, String path);

    private native int native_putData(String root, String path, byte[] content);

    public void reset() {
        native_reset();
    }

    private native void native_reset();

    // Handle to the native writer, managed by the native library
    private long nativeContext;

}
