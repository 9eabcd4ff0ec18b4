/*
 * Sets up EGL14 on the default display and creates the config, context and surfaces for OpenGL ES
 * rendering. Calls must come in order: the constructor initializes the display, chooseConfig
 * stores the config and ES version, createContext uses both, and surface creation needs the
 * config. A single context is kept: makeCurrent binds the one last created, and destroyContext
 * unbinds and destroys only that one.
 */
package com.belribex.kuafu.jni.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * EGL14 display, config, context and surfaces for GLEngine's GL thread. Surfaces and contexts are
 * handed around as Object, the way GLEngine keeps them.
 */
public class EGLWrapper {
    /**
     * Attribute that asks for a config whose surfaces a video encoder can take; it is added only
     * when recordable is true.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final boolean mRecordable;
    private EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLConfig mConfig;
    private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
    private int mVersion = 2;

    /**
     * @param recordable whether surfaces must be usable by a video encoder
     */
    public EGLWrapper(boolean recordable) {
        mRecordable = recordable;
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // EGL writes the major version into index 0 and the minor into index 1; without an
        // initialized display nothing else can work, so construction throws.
        if (!EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
    }

    /**
     * Picks an RGBA8888 config for OpenGL ES {@code version} (2 or 3).
     */
    public EGLConfig chooseConfig(int version) {
        mVersion = version;
        int renderableType = version >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        // The pair EGL_NONE, 0 near the end is a reserved slot: left alone, its EGL_NONE ends the
        // list there; when recordable, it becomes EGL_RECORDABLE_ANDROID, 1 and the last EGL_NONE
        // ends the list. With 13 entries, indices 10 and 11 form that slot.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                EGL14.EGL_NONE, 0,
                EGL14.EGL_NONE
        };
        if (mRecordable) {
            attributes[attributes.length - 3] = EGL_RECORDABLE_ANDROID;
            attributes[attributes.length - 2] = 1;
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is asked for, so the first one EGL ranks as matching is the one kept.
        if (!EGL14.eglChooseConfig(mDisplay, attributes, 0, configs, 0, configs.length, numConfigs, 0)) {
            throw new RuntimeException("unable to find an EGL config for ES " + version);
        }
        mConfig = configs[0];
        return mConfig;
    }

    /**
     * @param shared a context to share objects with, or null
     */
    public Object createContext(Object shared) {
        EGLContext sharedContext = shared == null ? EGL14.EGL_NO_CONTEXT : (EGLContext) shared;
        // The client version comes from the last chooseConfig call, so it matches the renderable
        // type of the stored config.
        int[] attributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, mVersion, EGL14.EGL_NONE};
        mContext = EGL14.eglCreateContext(mDisplay, mConfig, sharedContext, attributes, 0);
        if (mContext == null || mContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("unable to create an EGL context");
        }
        return mContext;
    }

    public Object createPbufferSurface(int width, int height) {
        int[] attributes = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        return EGL14.eglCreatePbufferSurface(mDisplay, mConfig, attributes, 0);
    }

    /**
     * @param surface a SurfaceTexture, Surface, SurfaceHolder or SurfaceView to draw into
     */
    public Object createWindowSurface(Object surface) {
        int[] attributes = {EGL14.EGL_NONE};
        return EGL14.eglCreateWindowSurface(mDisplay, mConfig, surface, attributes, 0);
    }

    public boolean makeCurrent(Object drawSurface, Object readSurface) {
        return EGL14.eglMakeCurrent(mDisplay, (EGLSurface) drawSurface, (EGLSurface) readSurface, mContext);
    }

    public boolean swapBuffers(Object surface) {
        return EGL14.eglSwapBuffers(mDisplay, (EGLSurface) surface);
    }

    public void destroySurface(Object surface) {
        EGL14.eglDestroySurface(mDisplay, (EGLSurface) surface);
    }

    public void destroyContext() {
        // Unbinding first lets the context be destroyed at once rather than lingering while still
        // current on this thread.
        EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroyContext(mDisplay, mContext);
        mContext = EGL14.EGL_NO_CONTEXT;
    }
}
