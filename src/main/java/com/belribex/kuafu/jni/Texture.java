/*
 * Holds a texture id that Target.setParam(String, Texture) forwards as an int.
 */
package com.belribex.kuafu.jni;

public class Texture {

    private int textureId;

    public int getTextureId() {
        return textureId;
    }
}
