/*
 * Describes one node of a tree of render targets: a key and name, a size, an optional scissor
 * rectangle, free-form parameters and the child targets that follow it. It holds data only;
 * getters hand out the live array, map and list, and setters replace them by reference.
 */
package com.belribex.flutter_wg.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A render target of a model's chain, with the targets that follow it.
 */
public class WGTarget {
    private String key;
    private String name;
    private int width;
    private int height;
    /**
     * False by default, while the region below starts as four zeros.
     */
    private boolean scissorTestEnable;
    /** x, y, width, height */
    private int[] scissorTestRegion = new int[4];
    private HashMap<String, Object> params = new HashMap<>();
    /**
     * Children of this target, each a WGTarget with its own children, so a chain of any depth can
     * be built; empty by default.
     */
    private List<WGTarget> targets = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public boolean isScissorTestEnable() {
        return scissorTestEnable;
    }

    public void setScissorTestEnable(boolean scissorTestEnable) {
        this.scissorTestEnable = scissorTestEnable;
    }

    public int[] getScissorTestRegion() {
        return scissorTestRegion;
    }

    public void setScissorTestRegion(int[] scissorTestRegion) {
        this.scissorTestRegion = scissorTestRegion;
    }

    public HashMap<String, Object> getParams() {
        return params;
    }

    public void setParams(HashMap<String, Object> params) {
        this.params = params;
    }

    public List<WGTarget> getTargets() {
        return targets;
    }

    public void setTargets(List<WGTarget> targets) {
        this.targets = targets;
    }
}
