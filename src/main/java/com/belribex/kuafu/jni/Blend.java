/*
 * Holds one OpenGL ES blend setup: the source factor, the destination factor and a blend equation.
 */
package com.belribex.kuafu.jni;

import android.opengl.GLES30;

public class Blend {
    int srcFactor;
    int dstFactor;
    /**
     * The two-argument constructor leaves the equation at additive blending.
     */
    int blendEquation = GLES30.GL_FUNC_ADD;

    public Blend(int srcFactor, int dstFactor) {
        this.srcFactor = srcFactor;
        this.dstFactor = dstFactor;
    }

    public Blend(int srcFactor, int dstFactor, int blendEquation) {
        this.srcFactor = srcFactor;
        this.dstFactor = dstFactor;
        this.blendEquation = blendEquation;
    }
}
