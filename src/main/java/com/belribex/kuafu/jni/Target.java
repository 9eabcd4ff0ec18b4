/*
 * Wraps a native target, addressed by a long handle, whose kind is chosen by the constructor used
 * and, in the seven-argument form, by the target name. Every constructor then pushes width and
 * height to native code as named parameters, so the Java fields and the native side start out
 * agreeing. setParam overloads skip an empty name and forward the value to updateParam; only the
 * int overload with "width" or "height" also updates the cached size. Targets are linked to other
 * targets through addTarget and disconnect calls, and to a Model through setDrivingModel, always
 * by handle.
 */
package com.belribex.kuafu.jni;

import android.text.TextUtils;

public class Target {
    static {
        System.loadLibrary("WG");
        System.loadLibrary("wg-lib");
    }

    /**
     * Set once from the chosen native init call; Model and the link methods pass it to native
     * code.
     */
    private final long mTargetHandle;
    private final String mTargetName;

    /**
     * Cached copy kept in sync only by the constructors and setParam("width", int);
     * changedFramebufferSize does not touch it.
     */
    private int mWidth;
    public int getWidth() {
        return mWidth;
    }

    private int mHeight;
    public int getHeight() {
        return mHeight;
    }

    public Target(String _targetName, int _width, int _height) {
        this.mTargetName = _targetName;
        mTargetHandle = init(_targetName);

        mWidth = _width;
        mHeight = _height;

        updateParam("width", mWidth);
        updateParam("height", mHeight);
    }

    /**
     * The name is stored for getTargetName but is not passed to native code; the three-argument
     * initGaussianBlur is used.
     */
    public Target(String _targetName, int _width, int _height, float _exposureCompensation, float _brightnessCompensation, boolean _saveLuminance) {
        this.mTargetName = _targetName;
        mTargetHandle = initGaussianBlur(_exposureCompensation, _brightnessCompensation, _saveLuminance);
        mWidth = _width;
        mHeight = _height;

        updateParam("width", mWidth);
        updateParam("height", mHeight);
    }

    public Target(String _targetName, int _width, int _height, float _exposureCompensation, float _brightnessCompensation, boolean _saveLuminance, boolean _saveColor) {
        this.mTargetName = _targetName;

        // Exact, case-sensitive match: "soft_focus_target" and "bling_target" pick their own init,
        // and any other name, null included, falls through to the four-argument Gaussian blur.
        if ("soft_focus_target".equals(_targetName)) {
            mTargetHandle = initSoftFocusTarget(_exposureCompensation, _brightnessCompensation, _saveLuminance, _saveColor);
        } else if ("bling_target".equals(_targetName)) {
            mTargetHandle = initBlingTarget(_exposureCompensation, _brightnessCompensation, _saveLuminance, _saveColor);
        } else {
            mTargetHandle = initGaussianBlur(_exposureCompensation, _brightnessCompensation, _saveLuminance, _saveColor);
        }

        mWidth = _width;
        mHeight = _height;

        updateParam("width", mWidth);
        updateParam("height", mHeight);
    }

    /**
     * The name and both shader sources go to native code together, and the size is pushed
     * afterwards as in the other constructors.
     */
    public Target(String _targetName, String vertexShader, String fragmentShader, int _width, int _height) {
        this.mTargetName = _targetName;
        mTargetHandle = initWithShader(_targetName, vertexShader, fragmentShader);
        mWidth = _width;
        mHeight = _height;

        updateParam("width", mWidth);
        updateParam("height", mHeight);
    }

    public String getTargetName() {
        return mTargetName;
    }

    /**
     * For example, setParam("width", 640) sets mWidth to 640 and then forwards it; any other name
     * is only forwarded. A null or empty name returns without effect, since TextUtils.isEmpty is
     * true for both.
     */
    public Target setParam(String paramName, int paramValue) {
        if (TextUtils.isEmpty(paramName)) {
            return this;
        }

        if ("width".equals(paramName)) {
            this.mWidth = paramValue;
        }

        if ("height".equals(paramName)) {
            this.mHeight = paramValue;
        }

        updateParam(paramName, paramValue);
        return this;
    }

    /**
     * Unlike the int overload, float values never touch the cached size, even for "width" or
     * "height".
     */
    public Target setParam(String paramName, float paramValue) {
        if (TextUtils.isEmpty(paramName)) {
            return this;
        }

        updateParam(paramName, paramValue);
        return this;
    }

    /**
     * Sends the texture's id as an int parameter; a null texture is ignored.
     */
    public Target setParam(String paramName, Texture paramValue) {
        if (TextUtils.isEmpty(paramName)) return this;

        if (paramValue != null) {
            updateParam(paramName, paramValue.getTextureId());
        }

        return this;
    }

    /**
     * A null or zero-length array is skipped, so native code never receives an empty array.
     */
    public Target setParam(String paramName, float[] paramValue) {
        if (TextUtils.isEmpty(paramName)) return this;

        if (paramValue != null && paramValue.length != 0) {
            updateParam(paramName, paramValue);
        }

        return this;
    }

    /**
     * Package-private so Model can pass this handle into its own native calls.
     */
    long getTargetHandle() {
        return mTargetHandle;
    }

    public void addTarget(Target target) {
        if (target != null) {
            addTarget(target.mTargetHandle);
        }
    }

    public void disconnect() {
        nativeDisconnect();
    }

    public void disconnectTarget(Target target) {
        if (target != null) {
            nativeDisconnectTarget(target.mTargetHandle);
        }
    }

    public void enableScissor(int x, int y, int targetWidth, int targetHeight) {
        nativeEnableScissor(x, y, targetWidth, targetHeight);
    }

    public void disableScissor() {
        nativeDisableScissor();
    }

    /**
     * A null model is sent as handle 0 rather than as Model's unset value of -1.
     */
    public void setDrivingModel(Model drivingModel) {
        if (drivingModel == null) {
            nativeSetDrivingModel(0);
        } else {
            nativeSetDrivingModel(drivingModel.mModelHandle);
        }
    }

    public void release() {
        nativeRelease();
    }

    @Override
    protected void finalize() throws Throwable {
        nativeFinalize();
        super.finalize();
    }

    /**
     * Only native code learns the new size; getWidth and getHeight keep their previous values.
     */
    public void changedFramebufferSize(int width, int height) {
        nativeChangedFramebufferSize(width, height);
    }


    native void addTarget(long targetHandle);

    native long init(String targetName);

    native long initWithShader(String targetName, String vertexShader, String fragmentShader);

    native long initSoftFocusTarget(float _exposureCompensation, float _brightnessCompensation, boolean _saveLuminance, boolean _saveColor);

    native long initGaussianBlur(float _exposureCompensation, float _brightnessCompensation, boolean _saveLuminance, boolean _saveColor);

    native long initBlingTarget(float _exposureCompensation, float _brightnessCompensation, boolean _saveLuminance, boolean _saveColor);

    native long initGaussianBlur(float _exposureCompensation, float _brightnessCompensation, boolean _saveColor);

    native void nativeRelease();

    native void updateParam(String paramName, int paramValue);

    native void updateParam(String paramName, float paramValue);

    native void updateParam(String paramName, float[] paramValue);

    public native void nativeReadPixels(byte[] data);

    public native void nativeReadPixels(byte[] data, int x, int y);

    native void nativeChangedFramebufferSize(int width, int height);

    public native int nativeGetNextTargetCount();

    public native int nativeGetPreviousTargetCount();

    private native void nativeSetDrivingModel(long drivingModelHandle);

    native void nativeEnableScissor(int x, int y, int width, int height);

    native void nativeDisableScissor();

    native void nativeFinalize();

    native void nativeDisconnect();

    native void nativeDisconnectTarget(long targetHandle);

    public native void nativeSetClearColor(float r, float g, float b, float a);
}
