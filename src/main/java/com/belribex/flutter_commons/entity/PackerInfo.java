/*
 * Plain holder for a channel string and a starter flag, which start as null and false until their
 * setters run.
 */
package com.belribex.flutter_commons.entity;

public class PackerInfo {
    private String channel;
    private boolean isStarter;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public boolean isStarter() {
        return isStarter;
    }

    public void setStarter(boolean starter) {
        isStarter = starter;
    }
}
