/*
 * Pairs a resource path with an integer texture id, which stays 0 until setTextureId is called.
 */
package com.belribex.flutter_wg.entity;

/**
 * 资源对象
 */
public class WGTextureInfo {

    private String path;
    private int textureId;


    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getTextureId() {
        return textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }
}
