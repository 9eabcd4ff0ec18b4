/*
 * Collects the photos of one album and keeps their paths in a second list beside them. addPhoto is
 * the one place that fills both lists, appending to each in the same call, so the photo at index i
 * has its path at index i of photoPaths.
 */
package com.belribex.flutter_commons.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An album: the photos of one bucket. Two directories are the same album when their ids are equal.
 */
public class PhotoDirectory {
    private String id;
    private String name;
    private String coverPath;
    private long dateAdded;
    /**
     * Both getters return these live lists, so adding or removing through them directly breaks the
     * index pairing with the other list.
     */
    private final List<Photo> photos = new ArrayList<>();
    private final List<String> photoPaths = new ArrayList<>();

    public void addPhoto(int id, String path, int width, int height, String mimeType, String dateModified) {
        photos.add(new Photo(id, path, width, height, mimeType, dateModified));
        photoPaths.add(path);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public List<String> getPhotoPaths() {
        return photoPaths;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts, and two directories with null ids are equal; hashCode uses the same
        // field, so equal directories collapse to one key in a set or map.
        return o instanceof PhotoDirectory && Objects.equals(id, ((PhotoDirectory) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
