/*
 * Holds one image's media-store id, file path, size, MIME type and modification date.
 */
package com.belribex.flutter_commons.entity;

/**
 * One image of the media store.
 */
public class Photo {
    private final int id;
    private final String path;
    /**
     * Width and height are the only mutable fields, so the size can be corrected after
     * construction while id, path, type and date stay fixed.
     */
    private int width;
    private int height;
    private final String mimeType;
    private final String dateModified;

    public Photo(int id, String path, int width, int height, String mimeType, String dateModified) {
        this.id = id;
        this.path = path;
        this.width = width;
        this.height = height;
        this.mimeType = mimeType;
        this.dateModified = dateModified;
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getDateModified() {
        return dateModified;
    }
}
