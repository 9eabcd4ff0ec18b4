/*
 * Holds one layer of a render: its key, tag and path, blend mode and value, raw OpenGL blend
 * factors, a layer transform, a second blend-prefixed transform, the EXIF orientation of its image
 * and its WGTarget list. The fields are plain getter and setter pairs with no validation.
 * compareTo serves as an equality check rather than an ordering. It returns 0 only when key, path,
 * tag and every transform and blend field match.
 */
package com.belribex.flutter_wg.entity;

import android.media.ExifInterface;
import android.opengl.GLES31;

import java.util.ArrayList;
import java.util.List;

/**
 * 效果数据
 */
public class WGModel implements Comparable<WGModel> {

    /**
     * key and path must be non-null on the receiver of compareTo, which calls equals on them
     * directly; tag may be null.
     */
    private String key;
    private String tag;
    private String path;

    private int blendMode;
    private float blendValue = 1f;
    /**
     * Default blend setup is blending on, source factor GL_ONE and destination factor
     * GL_ONE_MINUS_SRC_ALPHA. That is the usual OpenGL pairing for drawing premultiplied-alpha
     * colour over what is already in the target.
     */
    private boolean glBlendEnable = true;
    private int glBlendSrcColorFactor = GLES31.GL_ONE;
    /**
     * -1, the default, means no separate alpha factor: the engine then uses the two-factor blend.
     */
    private int glBlendSrcAlphaFactor = -1; //default :-1
    private int glBlendDstColorFactor = GLES31.GL_ONE_MINUS_SRC_ALPHA;
    private int glBlendDstAlphaFactor = -1; //default :-1
    private float transparent;

    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float translationX;
    private float translationY;
    private float width;
    private float height;
    private float angle;
    /**
     * Stored as an int rather than a boolean; the shown code only copies it and compares it for
     * equality.
     */
    private int horFlip;
    private boolean disable;

    /**
     * A second scale, translation and angle set, kept apart from the layer transform above, with
     * the same 1.0 scale defaults.
     */
    private float blendScaleX = 1.0f;
    private float blendScaleY = 1.0f;
    private float blendTranslationX;
    private float blendTranslationY;
    private float blendAngle;

    /**
     * Holds an ExifInterface orientation constant, the same kind of value
     * ExifUtil.getRequireBitmap switches on. The default means no rotation or flip.
     */
    private int imageOrientation = ExifInterface.ORIENTATION_NORMAL;

    /**
     * Starts as an empty mutable list, and getTargets returns this same list, so callers that add
     * to it change the model.
     */
    private List<WGTarget> targets = new ArrayList<>();


    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(int blendMode) {
        this.blendMode = blendMode;
    }

    public float getBlendValue() {
        return blendValue;
    }

    public void setBlendValue(float blendValue) {
        this.blendValue = blendValue;
    }

    public boolean isGlBlendEnable() {
        return glBlendEnable;
    }

    public void setGlBlendEnable(boolean glBlendEnable) {
        this.glBlendEnable = glBlendEnable;
    }

    public int getGlBlendSrcColorFactor() {
        return glBlendSrcColorFactor;
    }

    public void setGlBlendSrcColorFactor(int glBlendSrcColorFactor) {
        this.glBlendSrcColorFactor = glBlendSrcColorFactor;
    }

    public int getGlBlendSrcAlphaFactor() {
        return glBlendSrcAlphaFactor;
    }

    public void setGlBlendSrcAlphaFactor(int glBlendSrcAlphaFactor) {
        this.glBlendSrcAlphaFactor = glBlendSrcAlphaFactor;
    }

    public int getGlBlendDstColorFactor() {
        return glBlendDstColorFactor;
    }

    public void setGlBlendDstColorFactor(int glBlendDstColorFactor) {
        this.glBlendDstColorFactor = glBlendDstColorFactor;
    }

    public int getGlBlendDstAlphaFactor() {
        return glBlendDstAlphaFactor;
    }

    public void setGlBlendDstAlphaFactor(int glBlendDstAlphaFactor) {
        this.glBlendDstAlphaFactor = glBlendDstAlphaFactor;
    }

    public float getTransparent() {
        return transparent;
    }

    public void setTransparent(float transparent) {
        this.transparent = transparent;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public float getTranslationX() {
        return translationX;
    }

    public void setTranslationX(float translationX) {
        this.translationX = translationX;
    }

    public float getTranslationY() {
        return translationY;
    }

    public void setTranslationY(float translationY) {
        this.translationY = translationY;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public int getHorFlip() {
        return horFlip;
    }

    public void setHorFlip(int horFlip) {
        this.horFlip = horFlip;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public List<WGTarget> getTargets() {
        return targets;
    }

    /**
     * Stores the given list reference without copying and accepts null, after which getTargets
     * returns null.
     */
    public void setTargets(List<WGTarget> targets) {
        this.targets = targets;
    }

    public float getBlendScaleX() {
        return blendScaleX;
    }

    public void setBlendScaleX(float blendScaleX) {
        this.blendScaleX = blendScaleX;
    }

    public float getBlendScaleY() {
        return blendScaleY;
    }

    public void setBlendScaleY(float blendScaleY) {
        this.blendScaleY = blendScaleY;
    }

    public float getBlendTranslationX() {
        return blendTranslationX;
    }

    public void setBlendTranslationX(float blendTranslationX) {
        this.blendTranslationX = blendTranslationX;
    }

    public float getBlendTranslationY() {
        return blendTranslationY;
    }

    public void setBlendTranslationY(float blendTranslationY) {
        this.blendTranslationY = blendTranslationY;
    }

    public float getBlendAngle() {
        return blendAngle;
    }

    public void setBlendAngle(float blendAngle) {
        this.blendAngle = blendAngle;
    }

    public int getImageOrientation() {
        return imageOrientation;
    }

    public void setImageOrientation(int imageOrientation) {
        this.imageOrientation = imageOrientation;
    }

    /**
     * Returns only 0 (equal) or 1 (different), never a negative value. Width, height and targets
     * are not compared. Tags match when both are null or equal; if only one is null the result is
     * 1. Floats are compared with ==, so a NaN field always yields 1. Example: the same key, path
     * and null tags, but scaleX 1.0 against 1.5, gives 1.
     */
    @Override
    public int compareTo(WGModel o) {
        // Throws NullPointerException if this model's key or path is null. A null key or path on o
        // only makes equals return false.
        if (this.key.equals(o.key) && this.path.equals(o.path)) {
            if (this.tag != null || o.tag != null) {
                if (this.tag == null || !this.tag.equals(o.tag)) {
                    return 1;
                }
            }
            if (this.blendMode == o.blendMode && this.blendValue == o.blendValue && this.glBlendEnable == o.glBlendEnable &&
                    this.glBlendSrcColorFactor == o.glBlendSrcColorFactor
                    && this.glBlendSrcAlphaFactor == o.glBlendSrcAlphaFactor &&
                    this.glBlendDstColorFactor == o.glBlendDstColorFactor
                    && this.glBlendDstAlphaFactor == o.glBlendDstAlphaFactor && this.transparent == o.transparent
                    && this.scaleX == o.scaleX && this.scaleY == o.scaleY &&
                    this.translationX == o.translationX && this.translationY == o.translationY
                    && this.angle == o.angle && this.horFlip == o.horFlip && this.disable == o.disable &&
                    this.blendScaleX == o.blendScaleX && this.blendScaleY == o.blendScaleY
                    && this.blendTranslationX == o.blendTranslationX && this.blendTranslationY == o.blendTranslationY
                    && this.blendAngle == o.blendAngle && this.imageOrientation == o.imageOrientation) {
                return 0;
            }
        }
        return 1;
    }
}
