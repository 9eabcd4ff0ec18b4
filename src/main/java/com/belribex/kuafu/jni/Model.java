/*
 * Wraps a native object, addressed by a long handle, that draws a GL texture and passes its output
 * to linked Target handles. A model is built from an existing texture id, from a Bitmap uploaded
 * into a new texture, or from another model's handle, in which case its texture id is read back
 * from native code. Matrix, blend mode, transparency and blend value are stored in Java fields so
 * getters return the last value set, and every setter forwards to a native method. finalize calls
 * nativeFinalize when the object is collected.
 */
package com.belribex.kuafu.jni;

import android.graphics.Bitmap;

import com.belribex.kuafu.jni.util.GLUtility;

public class Model {

    static {
        System.loadLibrary("WG");
        System.loadLibrary("wg-lib");
    }

    /**
     * Stays -1 only until the constructor stores the handle returned by native init;
     * Target.setDrivingModel reads it directly.
     */
    long mModelHandle = -1;
    /**
     * Holds the array reference passed to setMatrix or setMVPMatrix, not a copy, so later changes
     * to the caller's array show through getMatrix.
     */
    private float[] matrix = new float[16];

    boolean mMatrixChanged = true;

    /**
     * -1 means no texture; setTexture uploads only when the id is above 0.
     */
    private int mTextureId = -1;

    /**
     * Java-side copy returned by getShaderBlendMode; it is 1 until setShaderBlendMode is called.
     */
    private int mShaderBlendMode = 1;
    private float mTransparentValue = 1.0f;
    private float mBlendValue = 1.0f;

    private TextureConfig mTextureConfig;

    private int mTextureWidth;
    private int mTextureHeight;

    /**
     * Uses a texture the caller already owns, so no upload happens and the given width and height
     * are taken as they are.
     */
    public Model(int textureId, int textureWidth, int textureHeight, TextureConfig textureConfig) {
        this.mTextureId = textureId;
        this.mTextureWidth = textureWidth;
        this.mTextureHeight = textureHeight;
        mTextureConfig = textureConfig;

        mModelHandle = nativeInit();
    }

    /**
     * GL texture names start at 1, so upload is skipped when createTexture gives 0 or less; with a
     * null bitmap the width and height stay 0.
     */
    public Model(Bitmap bitmap, TextureConfig textureConfig) {
        mTextureConfig = textureConfig;
        this.mTextureId = GLUtility.createTexture(textureConfig);

        if (bitmap != null && mTextureId > 0) {
            GLUtility.updateTexture(mTextureId, bitmap);
        }

        if (bitmap != null) {
            mTextureWidth = bitmap.getWidth();
            mTextureHeight = bitmap.getHeight();
        }
        mModelHandle = nativeInit();
    }

    /**
     * The config object is shared with the front model, not copied; nativeGetFramebufferTextureId
     * must follow nativeInitFromOtherModel because it reads from the new handle.
     */
    public Model(Model frontModel) {
        mTextureConfig = frontModel.getTextureConfig();
        mTextureWidth = frontModel.getTextureWidth();
        mTextureHeight = frontModel.getTextureHeight();

        mModelHandle = nativeInitFromOtherModel(frontModel.mModelHandle);
        mTextureId = nativeGetFramebufferTextureId();

    }

    @Override
    protected void finalize() throws Throwable {
        nativeFinalize();
        super.finalize();
    }

    /**
     * Returns the same target so calls can chain; a null target is ignored and null is returned.
     */
    public Target addTarget(Target target) {
        if (target != null) {
            addTarget(target.getTargetHandle());
        }

        return target;
    }


    /**
     * Width and height are updated even when no texture exists, so the reported size can describe
     * pixels that were never uploaded.
     */
    public void setTexture(Bitmap bitmap) {
        if (bitmap != null) {
            mTextureWidth = bitmap.getWidth();
            mTextureHeight = bitmap.getHeight();
            if (mTextureId > 0) {
                GLUtility.updateTexture(mTextureId, bitmap);
            }
        }
    }

    /**
     * Same Java bookkeeping as setMVPMatrix; the two differ only in which native method receives
     * the array.
     */
    public Model setMatrix(float[] matrix) {
        this.matrix = matrix;
        mMatrixChanged = true;

        nativeMatrix(matrix);

        return this;
    }

    public Model setMVPMatrix(float[] matrix) {
        this.matrix = matrix;
        mMatrixChanged = true;

        nativeSetMVPMatrix(matrix);

        return this;
    }

    public Model setMatrixForBlend(float[] matrixForBlend) {
        nativeSetMatrixForBlend(matrixForBlend);
        return this;
    }

    public native void nativeSetPrevMultiply(boolean isFirst);

    public float[] getMatrix() {
        return matrix;
    }

    public int getTextureId() {
        return mTextureId;
    }

    public TextureConfig getTextureConfig() {
        return mTextureConfig;
    }

    public int getTextureWidth() {
        return mTextureWidth;
    }

    public void setTextureWidth(int textureWidth) {
        this.mTextureWidth = textureWidth;
    }

    public int getTextureHeight() {
        return mTextureHeight;
    }

    public void setTextureHeight(int mTextureHeight) {
        this.mTextureHeight = mTextureHeight;
    }

    public void disconnect() {
        nativeModelDisconnect();
    }

    public void disconnectWrapTargetFor(Target target) {
        if (target != null) {
            nativeModelDisconnectWrapTargetFor(target.getTargetHandle());
        }
    }

    /**
     * The texture id is read again after the native swap so getTextureId matches the new
     * framebuffer texture; a null target throws NullPointerException.
     */
    public void replaceFramebufferTexture(Target target) {
        nativeReplaceFramebufferTexture(target.getTargetHandle());
        mTextureId = nativeGetFramebufferTextureId();
    }

    public void deleteChain() {
        nativeDeleteChain();
    }

    public void deleteTarget(Target target) {
        nativeDeleteTarget(target.getTargetHandle());
    }

    public void disable(int disable) {
        nativeSetDisable(disable);
    }

    public int getShaderBlendMode() {
        return mShaderBlendMode;
    }

    /**
     * Caches the mode first so the getter agrees with what was sent to native code.
     */
    public void setShaderBlendMode(int shaderBlendMode) {
        this.mShaderBlendMode = shaderBlendMode;
        nativeSetShaderBlend(shaderBlendMode);
    }

    public void setTransparentValue(float mTransparentValue) {
        this.mTransparentValue = mTransparentValue;
        nativeSetTransparentValue(mTransparentValue);
    }

    public float getTransparentValue() {
        return this.mTransparentValue;
    }

    native void nativeSetMVPMatrix(float[] matrix);

    native void nativeMatrix(float[] matrix);

    native void nativeSetMatrixForBlend(float[] matrix);

    native void nativeModelDisconnect();

    native void nativeModelDisconnectWrapTargetFor(long targetHandle);

    native void nativeReplaceFramebufferTexture(long targetHandle);

    native int nativeGetFramebufferTextureId();

    native void nativeDeleteChain();

    native void nativeDeleteTarget(long targetHandle);

    native void addTarget(long targetHandle);

    native long nativeInit();

    native long nativeInitFromOtherModel(long frontModelHandle);

    native void nativeFinalize();

    public native int nativeIsDisable();

    native void nativeSetDisable(int disable);

    native void nativeSetShaderBlend(int shaderBlendMode);

    public native void nativeSetBlend(int src, int dst);

    public native void nativeSetBlendWithAlpha(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha);

    public native void nativeEnableGLBlend(boolean enable);

    native void nativeSetTransparentValue(float transparentValue);

    native void draw();

    native void nativeSetBlendValue(float blendValue);

    /**
     * Same pattern as setTransparentValue: store, then forward.
     */
    public void setBlendValue(float blendValue) {
        this.mBlendValue = blendValue;
        nativeSetBlendValue(blendValue);
    }

    public float getBlendValue() {
        return mBlendValue;
    }
}
