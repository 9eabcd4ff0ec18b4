/*
 * Renders a bitmap offscreen through a GLEngine, optionally passing it through a LUT lookup filter
 * and compositing a second bitmap over it, then reads the result back as a Bitmap. The constructor
 * creates an engine sized to the bitmap, and the scene (base model, blend target, foreground
 * target) is built on the first surface size change after surface creation, which then fires
 * onInitSceneFinished. render queues its chain rebuild, draw and pixel read-back onto the engine
 * and blocks the caller until that work signals completion. render depends on mModel and
 * mBlendTarget, which exist only after onInitSceneFinished.
 */
package com.belribex.flutter_wg;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.belribex.kuafu.jni.GLEngine;
import com.belribex.kuafu.jni.Model;
import com.belribex.kuafu.jni.Target;
import com.belribex.kuafu.jni.TextureConfig;
import com.belribex.kuafu.jni.util.GLUtility;

import java.nio.ByteBuffer;

public class FlutterImage {

    private GLEngine mGLEngine;
    /**
     * Starts at 1 until init reads the bitmap size, and onSurfaceChanged later overwrites it;
     * render sizes its read-back from these values.
     */
    private int mSurfaceWidth = 1;
    private int mSurfaceHeight = 1;
    private Model mModel;
    private Model mBlendModel;
    private Bitmap mBitmap;
    private Target mBlendTarget;
    /**
     * Set on surface creation so that only the next size change builds the scene, once.
     */
    private boolean mInitScene = false;
    private Target mForegroundTarget;
    private FlutterImageCallback mCallback;
    /**
     * 0 means no LUT texture yet; it is created on the first LUT render and reused afterwards.
     */
    private int mLutTexId = 0;
    private Target mLutFilter;

    public FlutterImage(Bitmap bitmap, FlutterImageCallback callback) {
        mCallback = callback;
        init(bitmap);
    }

    public void globalExit() {
        if (mGLEngine != null) {
            mGLEngine.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mGLEngine.globalExit();
                }
            }, false);
        }
    }

    public Bitmap render(Bitmap lut, Bitmap blend, int blendMode, int blendLayout, float identity, Bitmap copyBitmap) {
        if (mGLEngine == null) {
            return null;
        }
        // Single-element arrays let the anonymous Runnable hand back the bitmap and a done flag,
        // since captured locals must be effectively final.
        final Bitmap[] snapshot = {null};
        // An empty byte array serves only as the monitor for wait and notify.
        final byte[] lock = new byte[0];
        final int[] execute = {0};
        mGLEngine.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (lut != null) {
                    if (mLutFilter == null) {
                        mLutFilter = new Target("lookup_filter", lut.getWidth(), lut.getHeight());
                    } else {
                        // A later LUT of different dimensions resizes the existing filter instead
                        // of creating a new one.
                        mLutFilter.changedFramebufferSize(lut.getWidth(), lut.getHeight());
                    }
                    if (mLutTexId <= 0) {
                        mLutTexId = GLUtility.createTexture(new TextureConfig());
                    }
                    // The texture contents are replaced with the current LUT on every call that
                    // passes one.
                    GLUtility.updateTexture(mLutTexId, lut);
                    mLutFilter.setParam("lut_texture_id", mLutTexId);
                    mLutFilter.setParam("lut_identity", identity);
                }
                if (blend != null) {
                    // The blend model is created and added to the engine once; later calls only
                    // swap its texture and matrix.
                    if (mBlendModel == null) {
                        mBlendModel = new Model(blend, new TextureConfig())
                                .setMatrix(calculateBlendMatrix(mSurfaceWidth, mSurfaceHeight, blend.getWidth(), blend.getHeight(), blendLayout));
                        mGLEngine.addModel(mBlendModel);
                    } else {
                        mBlendModel.setTexture(blend);
                        mBlendModel.setMatrix(calculateBlendMatrix(mSurfaceWidth, mSurfaceHeight, blend.getWidth(), blend.getHeight(), blendLayout));
                    }
                    // Premultiplied-alpha blending: result = src + dst × (1 − srcAlpha).
                    mBlendModel.nativeSetBlend(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    mBlendModel.setShaderBlendMode(blendMode);
                    mBlendModel.setBlendValue(identity);
                }
                // Links are cleared and rebuilt each call so a LUT or blend from an earlier call
                // is not kept when this call omits it; an existing blend model is then left with
                // no targets.
                mModel.deleteChain();
                if (mBlendModel != null) {
                    mBlendModel.deleteChain();
                }
                // Chain is model → LUT filter → blend target → foreground, or model → blend target
                // → foreground without a LUT.
                if (lut != null && mLutFilter != null) {
                    mModel.addTarget(mLutFilter);
                    mLutFilter.addTarget(mBlendTarget);
                } else {
                    mModel.addTarget(mBlendTarget);
                }
                if (blend != null && mBlendModel != null) {
                    mBlendModel.addTarget(mBlendTarget);
                }
                mBlendTarget.addTarget(mForegroundTarget);
                // Draws on the current thread so the framebuffer is complete before glReadPixels
                // reads it.
                mGLEngine.requestRenderOnCurrentThread(true);
                // 4 bytes per RGBA pixel, e.g. 1080×1920 gives 8,294,400 bytes.
                ByteBuffer out = ByteBuffer.allocate(mSurfaceWidth * mSurfaceHeight * 4);
                GLES20.glReadPixels(0, 0, mSurfaceWidth, mSurfaceHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, out);
                // A supplied copyBitmap is filled in place, so it should match the surface size
                // with 4 bytes per pixel for the copy to line up.
                if (copyBitmap != null) {
                    snapshot[0] = copyBitmap;
                } else {
                    snapshot[0] = Bitmap.createBitmap(mSurfaceWidth, mSurfaceHeight, Bitmap.Config.ARGB_8888);
                }
                snapshot[0].copyPixelsFromBuffer(out);
                synchronized (lock) {
                    lock.notify();
                    execute[0] = 1;
                }
            }
        }, true);
        // Block until the GL thread has rendered and read back the pixels
        synchronized (lock) {
            try {
                // The loop covers a Runnable that finished before this thread began waiting, as
                // well as spurious wakeups.
                while (execute[0] != 1) {
                    lock.wait();
                }
            } catch (InterruptedException e) {

            }
        }
        return snapshot[0];
    }

    private void init(Bitmap bitmap) {
        mBitmap = bitmap;
        mSurfaceWidth = mBitmap.getWidth();
        mSurfaceHeight = mBitmap.getHeight();
        mGLEngine = new GLEngine(mSurfaceWidth, mSurfaceHeight);
        mGLEngine.setCallback(new GLEngine.Callback() {
            @Override
            public void onSurfaceCreated() {
                mInitScene = true;
            }

            @Override
            public void onSurfaceChanged(int width, int height) {
                mSurfaceWidth = width;
                mSurfaceHeight = height;
                if (mInitScene) {
                    mInitScene = false;
                    initScene(width, height);
                }
            }

            @Override
            public void onDraw() {

            }

            @Override
            public void onSurfaceDestroyed() {

            }
        });
        // WHEN_DIRTY draws only on request, which render makes explicitly.
        mGLEngine.setRenderMode(GLEngine.RenderMode.WHEN_DIRTY);
    }

    private void initScene(int width, int height) {
        mForegroundTarget = new Target("foreground_target", width, height);
        mBlendTarget = new Target("blend_target", width, height);
        int imageWidth = mBitmap.getWidth();
        int imageHeight = mBitmap.getHeight();
        // The base model's y scale is the image's height/width ratio, e.g. a 1000×500 bitmap gives
        // 0.5.
        float rate = 1f * imageHeight / imageWidth;
        mModel = new Model(mBitmap, new TextureConfig()).setMatrix(new float[]{
                1f, 0f, 0f, 0f,
                0f, 1f * rate, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 0f, 0f, 1f
        });
        mModel.addTarget(mBlendTarget);
        mBlendTarget.addTarget(mForegroundTarget);
        mGLEngine.addModel(mModel);
        if (mCallback != null) {
            mCallback.onInitSceneFinished();
        }
    }

    // Layout 0..4 (others fall back to 1); 1 keeps the base matrix, 3 and 4 also offset the image
    private float[] calculateBlendMatrix(float surfaceTargetWidth, float surfaceTargetHeight, float bitmapWidth, float bitmapHeight, int layout) {
        if (layout < 0 || layout > 4) {
            layout = 1;
        }
        // Fit scale is the smaller ratio: for a 1000×2000 surface and 500×500 bitmap, aspectW=2,
        // aspectH=4, so newWidth=newHeight=1000, rate=1, rateHeight=2.
        float aspectW = surfaceTargetWidth / bitmapWidth;
        float aspectH = surfaceTargetHeight / bitmapHeight;
        float newWidth = Math.min(aspectW, aspectH) * bitmapWidth;
        float newHeight = Math.min(aspectW, aspectH) * bitmapHeight;
        float rate = bitmapHeight / bitmapWidth;
        float rateHeight = surfaceTargetHeight / surfaceTargetWidth;
        float[] mat = new float[]{
                1f, 0f, 0f, 0f,
                0f, 1f * rateHeight, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 0f, 0f, 1f
        };

        if (layout == 0) {
            // With those numbers aspectW < aspectH, so layout 0 sets mat[0]=2/1=2 and mat[5]=2.
            if (aspectW < aspectH) {
                mat[0] = rateHeight / rate;
                mat[5] = rateHeight;
            } else {
                mat[5] = rate;
            }
        } else if (layout == 2 || layout == 3 || layout == 4) {
            // Layouts 2–4 make the opposite choice to layout 0, so the same example gives
            // mat[5]=rate=1.
            if (aspectW < aspectH) {
                mat[5] = rate;
            } else {
                mat[0] = rateHeight / rate;
                mat[5] = rateHeight;
            }
            if (layout != 2) {
                // Offsets centre the fitted image: y=(2000−1000)/2/1000×2×1=1 and
                // x=(1000−1000)/2/1000×2=0; layout 3 negates both, layout 4 keeps them positive.
                float y = (surfaceTargetHeight - newHeight) / 2 / newHeight * 2 * rate;
                mat[12] = (surfaceTargetWidth - newWidth) / 2 / surfaceTargetWidth * 2 * ((layout == 3) ? -1 : 1);
                mat[13] = y * ((layout == 3) ? -1 : 1);
            }
        }
        return mat;
    }

    /**
     * Fired from initScene once the base model and targets exist, after which render can run.
     */
    public interface FlutterImageCallback {
        void onInitSceneFinished();
    }
}
