/*
 * Holds the list of WGModel layers that make up one render; the list starts empty and is returned
 * without copying.
 */
package com.belribex.flutter_wg.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 完整的渲染图
 */
public class WGWorkspace {

    private List<WGModel> models = new ArrayList<>();


    public List<WGModel> getModels() {
        return models;
    }

    public void setModels(List<WGModel> models) {
        this.models = models;
    }
}
