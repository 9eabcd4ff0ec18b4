/*
 * Drives a native rendering engine from Java and hosts its GL work either on a GLSurfaceView's own
 * renderer thread or on a native thread, whose handle comes from initThread and which runs queued
 * Runnables against EGL objects made through EGLWrapper. Every path that gets past its null-view
 * check calls init first to obtain the native engine handle. The GL thread then calls
 * nativeOnCreated, nativeSizeChanged and render (nativeDraw plus a buffer swap), in that order.
 * queueEvent routes work according to the mode chosen by the constructor. Tasks queued with
 * haveCheckDraw are counted in mPendingRunnables until they finish, so render can skip a frame
 * while newer requests wait. In TextureView mode, destroying the texture tears down the thread and
 * the EGL objects, and they are rebuilt when the texture becomes available again.
 */
package com.belribex.kuafu.jni;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.Choreographer;
import android.view.SurfaceView;
import android.view.TextureView;

import com.belribex.kuafu.jni.egl.EGLWrapper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * doFrame is registered with Choreographer only by setRenderMode in the modes that have no
 * GLSurfaceView.
 */
public class GLEngine implements Choreographer.FrameCallback {
    static {
        // Both libraries load when the class is first initialised, so every native method below is
        // resolvable before any constructor runs.
        System.loadLibrary("WG");
        System.loadLibrary("wg-lib");
    }
    /**
     * Holds the GLSurfaceView or TextureView passed in, and stays null for the pbuffer,
     * SurfaceTexture and SurfaceView constructors.
     */
    private Object mRenderView;
    private Object mGlContext;//egl context
    /**
     * render swaps this surface, and TextureView teardown destroys it.
     */
    private Object mGlSurface;//egl surface
    private EGLWrapper mEGLWrapper;
    private TextureView.SurfaceTextureListener mSurfaceTextureListener;
    private Callback mCallback;
    /**
     * Selects the branch taken by queueEvent; the SurfaceView, SurfaceTexture, pbuffer and
     * context-only constructors all use THREAD_MODE.
     */
    private int mType = UNKNOWN_VIEW;
    static final int UNKNOWN_VIEW = 0;
    static final int SURFACE_VIEW = 1;
    static final int TEXTURE_VIEW = 2;
    static final int THREAD_MODE = 4;
    /**
     * Source retention makes this a compile-time marker for setRenderMode's argument; its two
     * constants are also read directly at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RenderMode {
        int WHEN_DIRTY = 0;
        int CONTINUOUSLY = 1;
    }

    private int mRenderMode = RenderMode.WHEN_DIRTY;//默认是RENDERMODE_WHEN_DIRTY事件模式
    /**
     * A zero mThreadHandle means no native thread exists (GLSurfaceView mode, or after
     * stopThread).
     */
    private long mEngineHandle, mThreadHandle;
    /**
     * Guarded by mReadWriteLock, because the list is written on the calling thread and on the GL
     * thread and read by render.
     */
    private List<Runnable> mPendingRunnables = new ArrayList<>();// pending runnables in pending time-queue
    private ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
    /**
     * Wall-clock milliseconds of the last non-forced draw; zero means none is recorded.
     */
    private long mLastRenderTime = 0;

    // NOTE native
    private native long initThread();
    public native void exitThread(long threadHandle);
    public native void pauseThread(long threadHandle);
    public native void resumeThread(long threadHandle);
    /**
     * Every Java-side queueEvent call ends here, and the handle selects which native thread runs
     * the Runnable.
     */
    private native void queueEvent(Runnable runnable, long threadHandle);
    private native void queueEventAtLast(Runnable runnable, long threadHandle);
    native void nativeGlobalExit();

    /**
     * Blocks the caller until the GL thread has created an EGL context without any surface; a
     * surface is attached later through createWindowSurface plus makeCurrent, or through
     * initWithWindowSurface.
     */
    public GLEngine() {
        init();
        mType = THREAD_MODE;
        mThreadHandle = initThread();
        // The empty array serves only as a monitor, and status records completion so the wait
        // below cannot miss a notify that arrives before it starts.
        final byte[] lock = new byte[0];
        final int[] status = new int[1];
        // haveCheckDraw is false, so this setup task never counts as a pending render request.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mEGLWrapper = new EGLWrapper(true);
                mEGLWrapper.chooseConfig(2);
                mGlContext = mEGLWrapper.createContext(null);
                synchronized (lock) {
                    lock.notify();
                    status[0] = 1;
                }

            }
        }, false);
        // If the waiting thread is interrupted, the catch ends the wait and the constructor
        // returns, possibly before mGlContext is set.
        synchronized (lock) {
            try {
                while (status[0] != 1) { // 避免线程假唤醒
                    lock.wait();
                }
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * Thread Mode
     *
     * @param width
     * @param height
     */
    public GLEngine(final int width, final int height) {
        // Unlike the constructor without arguments, this one returns at once; the GL thread later
        // builds an offscreen pbuffer of width by height and runs the full create, resize and draw
        // sequence. A callback set after construction is seen only if setCallback runs before that
        // task does.
        init();
        mType = THREAD_MODE;
        mThreadHandle = initThread();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mEGLWrapper = new EGLWrapper(true);
                mEGLWrapper.chooseConfig(2);
                mGlContext = mEGLWrapper.createContext(null);
                mGlSurface=mEGLWrapper.createPbufferSurface(width,height);
                mEGLWrapper.makeCurrent(mGlSurface,mGlSurface);
                nativeOnCreated();
                if (mCallback != null) {
                    mCallback.onSurfaceCreated();
                }
                // The size is delivered only after nativeOnCreated, so the native side is
                // initialised before it is resized.
                nativeSizeChanged(width, height);
                if (mCallback != null) {
                    mCallback.onSurfaceChanged(width, height);
                }
                // The first frame is drawn directly, because this code is already on the GL
                // thread.
                requestRenderOnCurrentThread();
            }
        }, true);
    }

    /**
     * Thread Mode
     *
     * @param surfaceTexture
     * @param width
     * @param height
     */
    public GLEngine(final SurfaceTexture surfaceTexture, final int width, final int height) {
        // Same sequence as the pbuffer constructor, except that the EGL surface wraps the given
        // SurfaceTexture, so each frame is swapped onto it.
        init();
        mType = THREAD_MODE;
        mThreadHandle = initThread();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mEGLWrapper = new EGLWrapper(true);
                mEGLWrapper.chooseConfig(2);
                mGlContext = mEGLWrapper.createContext(null);
                mGlSurface = mEGLWrapper.createWindowSurface(surfaceTexture);
                mEGLWrapper.makeCurrent(mGlSurface, mGlSurface);
                nativeOnCreated();
                if (mCallback != null) {
                    mCallback.onSurfaceCreated();
                }
                nativeSizeChanged(width, height);
                if (mCallback != null) {
                    mCallback.onSurfaceChanged(width, height);
                }
                requestRenderOnCurrentThread();
            }
        }, true);
    }

    /**
     * GLSurfaceView supplies its own GL thread and EGL setup, so no native thread is created and
     * mThreadHandle stays 0. A null view returns before init, which leaves mType at UNKNOWN_VIEW
     * so that queueEvent drops everything.
     */
    public GLEngine(GLSurfaceView glSurfaceView) {
        if (glSurfaceView == null) {
            return;
        }
        init();
        mRenderView = glSurfaceView;
        mType = SURFACE_VIEW;
        // Each renderer callback runs the native step first and then the user callback, which
        // matches the order used in thread mode.
        glSurfaceView.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                nativeOnCreated();
                if(mCallback!=null){
                    mCallback.onSurfaceCreated();
                }
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                nativeSizeChanged(width,height);
                if(mCallback!=null){
                    mCallback.onSurfaceChanged(width,height);
                }
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                nativeDraw();
                if(mCallback!=null){
                    mCallback.onDraw();
                }
            }
        });
    }

    /**
     * The context and the window surface are created on the calling thread rather than on the
     * native thread, and neither is made current here. shareEGLCtx lets this context share GL
     * objects with another one, for example another engine's getGlContext.
     */
    public GLEngine(SurfaceView surfaceView, Object shareEGLCtx) {
        init();
        mType = THREAD_MODE;
        mThreadHandle = initThread();
        this.mEGLWrapper = new EGLWrapper(true);
        mEGLWrapper.chooseConfig(2);
        mGlContext = mEGLWrapper.createContext(shareEGLCtx);
        mGlSurface = mEGLWrapper.createWindowSurface(surfaceView);
    }

    /**
     * A null view returns before init and leaves mType at UNKNOWN_VIEW. Otherwise all setup waits
     * for the listener below, which is attached at the end of the constructor.
     */
    public GLEngine(TextureView textureView, final Object shareEGLCtx) {
        if (textureView == null) {
            return;
        }
        init();
        mType = TEXTURE_VIEW;
        mRenderView = textureView;

        mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
                // Each time the texture becomes available a fresh native thread is created;
                // teardown stops the old one.
                mThreadHandle = initThread();
                // Posting delays the queueing to a later main-loop pass. The haveCheckDraw
                // argument is read from isAvailable at that moment, so the setup task is tracked
                // as pending only while the texture still exists.
                textureView.post(new Runnable() {
                    @Override
                    public void run() {
                        queueEvent(new Runnable() {
                            public void run() {
                                try {
                                    mEGLWrapper = new EGLWrapper(true);
                                    mEGLWrapper.chooseConfig(2);
                                    mGlContext = mEGLWrapper.createContext(shareEGLCtx);
                                    mGlSurface = mEGLWrapper.createWindowSurface(surface);
                                    mEGLWrapper.makeCurrent(mGlSurface, mGlSurface);
                                    nativeOnCreated();
                                    if (mCallback != null) {
                                        mCallback.onSurfaceCreated();
                                    }
                                    // The initial size is taken from the view itself. Because this
                                    // call is made on the GL thread, not the main thread, the size
                                    // handler runs inline.
                                    if (textureView.isAvailable()) {
                                        onSurfaceTextureSizeChanged(textureView.getSurfaceTexture(),textureView.getWidth(),textureView.getHeight());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, textureView.isAvailable());
                    }
                });
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, final int width, final int height) {

                // From the main thread the resize work must hop onto the GL thread; from any other
                // thread, such as the inline call at setup, it runs where it is.
                boolean isMainThread = Thread.currentThread() == Looper.getMainLooper().getThread();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        nativeSizeChanged(width, height);
                        if (mCallback != null) {
                            mCallback.onSurfaceChanged(width, height);
                        }
                        requestRenderOnCurrentThread();
                    }
                };

                if (isMainThread) {
                    queueEvent(runnable, true);
                } else {
                    runnable.run();
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

                // Captured before the listener is removed below, so the choice of thread is fixed
                // at the start.
                boolean isMainThread = Thread.currentThread() == Looper.getMainLooper().getThread();

                // With the listener gone, queueEvent drops every TextureView task, so no new work
                // reaches the dying thread; the teardown itself is posted directly through the
                // native call below.
                textureView.setSurfaceTextureListener(null);
                // The field is nulled at once so that any render already running or queued skips
                // its swap, while the captured reference is kept for destroying the EGL objects.
                final EGLWrapper wrapper = mEGLWrapper;
                mEGLWrapper = null;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        nativeOnDestroy();

                        if (mCallback != null) {
                            mCallback.onSurfaceDestroyed();
                        }

                        // The surface is destroyed before the context, after native and user code
                        // have released their GL resources.
                        wrapper.destroySurface(mGlSurface);
                        wrapper.destroyContext();

                        // The thread is stopped from a new thread, not from inside a task running
                        // on it.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                stopThread();

                                // The view's context must be an Activity. If the Activity is
                                // finishing or destroyed, nothing is rebuilt and the listener
                                // stays detached.
                                final Activity activity = (Activity) textureView.getContext();
                                if (!activity.isFinishing() && !activity.isDestroyed()) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {


                                            // Resetting the throttle state and the pending list
                                            // keeps stale entries from the old thread from making
                                            // the new thread's first frames look contended.
                                            mLastRenderTime = 0;

                                            mReadWriteLock.writeLock().lock();
                                            try {
                                                mPendingRunnables.clear();
                                            } finally {
                                                mReadWriteLock.writeLock().unlock();
                                            }

                                            // Re-attaching the listener lets queueEvent accept
                                            // work again. Replaying availability below covers a
                                            // texture that came back while the listener was
                                            // detached.
                                            textureView.setSurfaceTextureListener(mSurfaceTextureListener);
                                            if (textureView.isAvailable()) {
                                                mSurfaceTextureListener.onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
                                            }
                                        }
                                    });
                                }
                            }
                        }).start();

                    }
                };

                if (isMainThread) { // 主线程中把销毁任务排到GL线程队列末尾
                    queueEventAtLast(runnable, mThreadHandle);
                } else {
                    runnable.run();
                }

                // Returning false means TextureView does not release the SurfaceTexture itself;
                // releasing it is left to whoever holds it.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        };

        textureView.setSurfaceTextureListener(mSurfaceTextureListener);

    }

    /**
     * The callback is read on the GL thread without synchronisation.
     */
    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    /**
     * 使用已有的windowSurface初始化：makeCurrent后通知native层创建和尺寸变化，并渲染一次
     *
     * @param windowSurface
     * @param width
     * @param height
     */
    public void initWithWindowSurface(final Object windowSurface, final int width, final int height) {
        // mGlSurface is set on the calling thread right away, so every later render swaps into
        // this surface. The queued task requires mEGLWrapper to exist, as it does in the
        // thread-mode constructors.
        mGlSurface = windowSurface;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // EGL binding is per thread, so the surface must be made current on the GL thread
                // before the native calls use it.
                mEGLWrapper.makeCurrent(windowSurface, windowSurface);
                nativeOnCreated();
                if (mCallback != null) {
                    mCallback.onSurfaceCreated();
                }
                nativeSizeChanged(width, height);
                if (mCallback != null) {
                    mCallback.onSurfaceChanged(width, height);
                }
                requestRenderOnCurrentThread();
            }
        }, true);
    }

    /**
     * Blocks until the GL thread has created the surface, using the same lock and status handshake
     * as the constructor without arguments; it returns null if the wait is interrupted first.
     */
    public Object createWindowSurface(final SurfaceTexture surfaceTexture) {

        final Object[] windowSurfaces = new Object[1];
        final byte[] lock = new byte[0];
        final int[] status = new int[1];

        queueEvent(new Runnable() {
            @Override
            public void run() {
                windowSurfaces[0] = mEGLWrapper.createWindowSurface(surfaceTexture);

                synchronized (lock) {
                    lock.notify();
                    status[0] = 1;
                }
            }
        }, false);

        synchronized (lock) {
            try {
                while (status[0] != 1) { // 避免线程假唤醒
                    lock.wait();
                }
            } catch (InterruptedException ie) {
            }
        }

        return windowSurfaces[0];
    }

    /**
     * EGL binds the context to the calling thread, so this must run on the GL thread to affect
     * render there; it also makes render swap into this surface.
     */
    public void makeCurrent(Object windowSurface) {
        this.mGlSurface = windowSurface;
        mEGLWrapper.makeCurrent(windowSurface, windowSurface);
    }

    public void destroyWindowSurface(Object windowSurface) {
        // mGlSurface is left pointing at the surface, so it should not be destroyed while it is
        // still the one render swaps.
        mEGLWrapper.destroySurface(windowSurface);
    }

    public void releaseUnusedFramebuffer() {
        nativeReleaseUnusedFramebuffer();
    }

    /**
     * Logging is turned off by default; enableLog can turn it back on afterwards.
     */
    private void init() {
        mEngineHandle = nativeInitEngine();
        enableLog(false);
    }

    /**
     * Zeroing the handle makes a repeated call do nothing and marks the engine as having no
     * thread.
     */
    private void stopThread() {
        if (mThreadHandle != 0) {
            exitThread(mThreadHandle);
            mThreadHandle = 0;
        }
    }

    /**
     * UNKNOWN_VIEW drops the task. SURFACE_VIEW forwards it to GLSurfaceView and ignores
     * haveCheckDraw. Any other mode wraps the task so that a tracked one stays listed from before
     * it is posted until it has run. For example, three quick requestRender calls list three
     * wrappers, and the first render then sees a size of 3.
     */
    public void queueEvent(final Runnable runnable, boolean haveCheckDraw) {
        if (mType == UNKNOWN_VIEW) {
            return;
        }

        if (mType == SURFACE_VIEW) {
            if (mRenderView instanceof GLSurfaceView) {
                ((GLSurfaceView) mRenderView).queueEvent(runnable);
            }
        } else if (mType == TEXTURE_VIEW) {
            // A null listener means TextureView teardown is in progress or finished, so the task
            // is dropped without running.
            if (((TextureView) mRenderView).getSurfaceTextureListener() == null) {
                return;
            }

            // The wrapper removes itself (this), which is why the wrapper, not the caller's
            // Runnable, is what goes into the list.
            final Runnable o = new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                    if (haveCheckDraw) {
                        mReadWriteLock.writeLock().lock();
                        try {
                            mPendingRunnables.remove(this);
                        } finally {
                            mReadWriteLock.writeLock().unlock();
                        }
                    }
                }
            };

            // Tasks are tracked only while a native thread exists.
            if (mThreadHandle != 0) {

                if (haveCheckDraw) {
                    mReadWriteLock.writeLock().lock();
                    try {
                        mPendingRunnables.add(o);
                    } finally {
                        mReadWriteLock.writeLock().unlock();
                    }
                }
            }

            queueEvent(o, mThreadHandle);
        } else {

            // Thread mode behaves like TextureView mode, minus the listener check.
            final Runnable o = new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                    if (haveCheckDraw) {
                        mReadWriteLock.writeLock().lock();
                        try {
                            mPendingRunnables.remove(this);
                        } finally {
                            mReadWriteLock.writeLock().unlock();
                        }
                    }
                }
            };

            if (mThreadHandle != 0) {

                if (haveCheckDraw) {
                    mReadWriteLock.writeLock().lock();
                    try {
                        mPendingRunnables.add(o);
                    } finally {
                        mReadWriteLock.writeLock().unlock();
                    }
                }
            }

            queueEvent(o, mThreadHandle);
        }
    }

    /**
     * A handle of -1 marks a model with no native counterpart, so it is skipped, as is null.
     */
    public void addModel(Model model) {
        if (model == null || model.mModelHandle == -1) {
            return;
        }
        nativeAddModel(model.mModelHandle);
    }

    public void addModel(Model model, int index) {
        if (model == null || model.mModelHandle == -1) {
            return;
        }
        nativeInsertModel(model.mModelHandle, index);
    }

    /**
     * Unlike addModel, a null entry throws here, and handles of -1 are passed through unchanged.
     */
    public void setModels(List<Model> modelList) {
        long[] modelHandles = new long[modelList.size()];
        for (int i = 0; i < modelList.size(); ++i) {
            modelHandles[i] = modelList.get(i).mModelHandle;
        }
        nativeSetModels(modelHandles, modelHandles.length);
    }

    public void deleteModelAndChain(Model model) {
        if (model == null || model.mModelHandle == -1) {
            return;
        }
        nativeDeleteModelAndChain(model.mModelHandle);
    }

    public native void nativeOnCreated();

    native void nativeSizeChanged(int width, int height);

    native void nativeDraw();

    public native void nativeResetRenderer();

    native void nativeReleaseUnusedFramebuffer();
    native void nativeAddModel(long modelHandle);
    native void nativeInsertModel(long modelHandle, int index);
    native void nativeSetModels(long[] modelHandles, int length);

    native  void nativeDeleteModelAndChain(long modelHandle);

    public native long nativeInitEngine();
    public native void nativeOnDestroy();
    native void nativeFinalize();
    public native void nativeOnResume();
    public native void nativeOnPause();
    public native void nativeDestroyRenderer(); // NOTE onPause时销毁renderer

    native void nativeEnableLog(boolean enable);

    /**
     * Native engine state is released when the collector finalises this object.
     */
    @Override
    protected void finalize() throws Throwable {
        nativeFinalize();
        super.finalize();
    }

    /**
     * The native thread resumes before nativeOnResume runs, and the GLSurfaceView resumes last.
     */
    public void onResume() {
        resumeThread(mThreadHandle);
        nativeOnResume();

        if (mRenderView instanceof GLSurfaceView) {
            ((GLSurfaceView) mRenderView).onResume();
        }
    }


    /**
     * In GLSurfaceView mode the renderer destruction is queued before GLSurfaceView.onPause is
     * called. Other modes pause the native thread first and then queue nativeOnPause, untracked.
     */
    public void onPause() {
        pauseThread(mThreadHandle);

        if (mRenderView instanceof GLSurfaceView) {
            ((GLSurfaceView) mRenderView).queueEvent(new Runnable() {
                @Override
                public void run() {
                    nativeDestroyRenderer();
                }
            });
            ((GLSurfaceView) mRenderView).onPause();
        } else {
            // NOTE local pause
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    nativeOnPause();
                }
            }, false);
        }
    }



    public void requestRender() {
        requestRender(false);
    }

    /**
     * GLSurfaceView schedules its own draw. Other modes stamp the request time on the caller's
     * thread so render can tell how long the request waited in the queue.
     */
    public void requestRender(final boolean force) {

        if (mRenderView instanceof GLSurfaceView) {
            ((GLSurfaceView) mRenderView).requestRender();
        } else {

            final long currentTimeMillis = System.currentTimeMillis();
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    render(currentTimeMillis, force);
                }
            }, true);
        }
    }

    public void requestRenderOnCurrentThread() {
        requestRenderOnCurrentThread(false);
    }

    /**
     * Bypasses the queue, so it must be called on the thread whose EGL context is current, as the
     * setup tasks do.
     */
    public void requestRenderOnCurrentThread(boolean force) {
        render(System.currentTimeMillis(), force);
    }

    /**
     * Throttling applies only when force is false and more than one tracked task is listed, this
     * request's wrapper counting as one.
     */
    private void render(long lastTime, boolean force) { // lastTime只用来做渲染管理，不做其他

        long currentTime = System.currentTimeMillis();

        boolean haveNewRenderRequest = false;
        int pendingSize = 0;

        mReadWriteLock.readLock().lock();
        try {
            pendingSize = mPendingRunnables.size();
            haveNewRenderRequest = pendingSize > 1;
        } finally {
            mReadWriteLock.readLock().unlock();
        }

        if (haveNewRenderRequest && !force) {

            // A request that waited longer than 1000/30 ms (about 33.3) is dropped, since a newer
            // request is queued behind it.
            if (currentTime - lastTime > 1000 / 30f) {
                return;
            }

            // A last draw older than this request tells nothing about it, so it is cleared.
            if (mLastRenderTime < lastTime) {
                mLastRenderTime = 0;
            }

            // Example: a request made at 1000 ms runs at 1010 ms behind another one; the last draw
            // was at 990, which is cleared, so t = 1010, and 10 < 33.3 skips this frame in favour
            // of the later request.
            long t = mLastRenderTime != 0 ? mLastRenderTime : currentTime;
            if (t - lastTime < 1000 / 30f) {
                return;
            }
        }

        // Forced draws leave the throttle timestamp untouched.
        if (!force) {
            mLastRenderTime = System.currentTimeMillis();
        }

        // The native draw runs before the user callback, and both run before the swap, so user
        // drawing reaches the same frame.
        nativeDraw();
        if (mCallback != null) {
            mCallback.onDraw();
        }

        // Swaps only when a real surface exists; the wrapper is null after TextureView teardown,
        // which the main thread may start while this runs, so both are read once.
        EGLWrapper wrapper = mEGLWrapper;
        Object glSurface = mGlSurface;
        if (wrapper != null && glSurface != null && glSurface != EGL14.EGL_NO_SURFACE) {
            wrapper.swapBuffers(glSurface);
        }
    }

    /**
     * While the mode is CONTINUOUSLY, each frame queues a render and re-registers for the next
     * vsync; switching to WHEN_DIRTY ends the loop because nothing is re-posted.
     */
    @Override
    public void doFrame(long timeNanos) {
        // WHEN_DIRTY is the event mode, so no frame is requested from here.
        if (mRenderMode == RenderMode.WHEN_DIRTY) { // 如果更新为事件模式
            return;
        }
        requestRender();
        Choreographer.getInstance().postFrameCallback(this);
    }

    /**
     * @param renderMode {@link RenderMode#WHEN_DIRTY} by default.
     */
    public void setRenderMode(@RenderMode int renderMode) {
        // For GLSurfaceView the two modes map to its own constants. Otherwise Choreographer drives
        // doFrame, which needs a thread with a Looper, normally the main thread.
        mRenderMode = renderMode;

        if (mRenderView instanceof GLSurfaceView) {

            ((GLSurfaceView) mRenderView).setRenderMode(renderMode == RenderMode.CONTINUOUSLY ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        } else {
            if (mRenderMode == RenderMode.CONTINUOUSLY) {
                Choreographer.getInstance().postFrameCallback(this);
            } else {
                Choreographer.getInstance().removeFrameCallback(this);
            }
        }
    }

    /**
     * The context can be passed as shareEGLCtx to another engine. It is null in GLSurfaceView mode
     * and in asynchronous thread mode until the setup task has run.
     */
    public Object getGlContext() {
        return mGlContext;
    }

    /**
     * Destroys the surface and then the context on the calling thread, so it needs a live
     * mEGLWrapper: it must not be called in GLSurfaceView mode or after TextureView teardown.
     */
    public void globalExit() {

        nativeGlobalExit();

        if (mGlSurface != null) {
            mEGLWrapper.destroySurface(mGlSurface);
        }
        mEGLWrapper.destroyContext();
        mEGLWrapper = null;
        stopThreadLater();
    }

    /**
     * Leaves mGlSurface alive for a caller that still owns it, for example one made by
     * createWindowSurface.
     */
    public void globalExitWithoutDestroySurface() {

        nativeGlobalExit();

        mEGLWrapper.destroyContext();
        mEGLWrapper = null;
        stopThreadLater();
    }

    // The render thread (of the thread modes) is stopped from a separate thread, not from the GL
    // thread that runs the exit.
    private void stopThreadLater() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                stopThread();
            }
        }).start();
    }

    /**
     * Routes straight to native code and can be called after init has disabled logging.
     */
    public void enableLog(boolean enable){
        nativeEnableLog(enable);
    }

    /**
     * Each method runs on the thread performing that step, normally the GL thread.
     * onSurfaceDestroyed is raised only by TextureView teardown, and onDraw by render or by
     * GLSurfaceView's onDrawFrame.
     */
    public interface Callback {
        void onSurfaceCreated();

        void onSurfaceChanged(int width, int height);

        void onDraw();

        void onSurfaceDestroyed();
    }
}
