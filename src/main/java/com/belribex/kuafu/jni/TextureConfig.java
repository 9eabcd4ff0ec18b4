/*
 * Holds the sampling settings for a GL texture, with defaults of linear min and mag filtering,
 * clamp-to-edge wrapping on both axes, and GL_TEXTURE_2D as the target. The setters return this so
 * calls can chain, and none of them touches GL; the values take effect only when commit runs.
 * commit writes all four parameters through glTexParameterf on texture_type, so it changes
 * whichever texture is currently bound to that target and must run on a thread with a current GL
 * context.
 */
package com.belribex.kuafu.jni;

import android.opengl.GLES20;

public class TextureConfig {

    private int min_filter = GLES20.GL_LINEAR;
    private int mag_filter = GLES20.GL_LINEAR;
    private int wrap_s = GLES20.GL_CLAMP_TO_EDGE;
    private int wrap_t = GLES20.GL_CLAMP_TO_EDGE;
    private int texture_type = GLES20.GL_TEXTURE_2D;

    public TextureConfig() {
    }

    public TextureConfig(int min_filter, int mag_filter, int wrap_s, int wrap_t, int texture_type) {
        this.min_filter = min_filter;
        this.mag_filter = mag_filter;
        this.wrap_s = wrap_s;
        this.wrap_t = wrap_t;
        this.texture_type = texture_type;
    }

    public TextureConfig setMin_filter(int min_filter) {
        this.min_filter = min_filter;
        return this;
    }

    public TextureConfig setMag_filter(int mag_filter) {
        this.mag_filter = mag_filter;
        return this;
    }

    public TextureConfig setWrap_s(int wrap_s) {
        this.wrap_s = wrap_s;
        return this;
    }

    public TextureConfig setWrap_t(int wrap_t) {
        this.wrap_t = wrap_t;
        return this;
    }

    public TextureConfig setTexture_type(int texture_type) {
        this.texture_type = texture_type;
        return this;
    }

    /**
     * Integer GL enums are passed through the float overload, which GL accepts for these
     * parameters; binding the texture first is the caller's job.
     */
    public void commit() {
        GLES20.glTexParameterf(texture_type, GLES20.GL_TEXTURE_MIN_FILTER, min_filter);
        GLES20.glTexParameterf(texture_type, GLES20.GL_TEXTURE_MAG_FILTER, mag_filter);
        GLES20.glTexParameterf(texture_type, GLES20.GL_TEXTURE_WRAP_S, wrap_s);
        GLES20.glTexParameterf(texture_type, GLES20.GL_TEXTURE_WRAP_T, wrap_t);
    }

    public int getTexture_type() {
        return texture_type;
    }
}
