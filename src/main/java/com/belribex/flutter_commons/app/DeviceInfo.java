/*
 * Gathers screen size, brand, model, API level and OS release with a caller-given channel and an
 * install id, then hands them out as getters or as one flat JSON string. create fills every field
 * except the start flag, which stays false until setStart is called. The install id lives in
 * private shared preferences, so it survives restarts and is reused by every create call that is
 * given no id of its own.
 */
package com.belribex.flutter_commons.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Facts about the device and this install, collected once by PlatformInfoPlugin.
 */
public class DeviceInfo {
    /**
     * Preference file and key that keep the install id between launches.
     */
    private static final String PREFS_NAME = "flutter_commons_device_info";
    private static final String KEY_UUID = "uuid";

    private String uuid;
    private String appChannel;
    /**
     * Set only through setStart; toJson writes it under the key "isStart".
     */
    private boolean start;
    private int width;
    private int height;
    private String brand;
    private String model;
    private int apiLevel;
    private String platformVersion;

    /**
     * An empty uuid takes the one made at the first call of this install and kept since.
     */
    public static DeviceInfo create(Context context, String appChannel, String uuid) {
        DeviceInfo info = new DeviceInfo();
        info.appChannel = appChannel;
        // TextUtils.isEmpty treats both null and "" as empty, so either falls back to the stored
        // install id; any other value is used as given and is not saved.
        info.uuid = TextUtils.isEmpty(uuid) ? installUuid(context) : uuid;
        // The metrics are read at call time, so width and height follow the orientation the
        // display has at that moment.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        info.width = metrics.widthPixels;
        info.height = metrics.heightPixels;
        info.brand = Build.BRAND;
        info.model = Build.MODEL;
        info.apiLevel = Build.VERSION.SDK_INT;
        info.platformVersion = Build.VERSION.RELEASE;
        return info;
    }

    /**
     * Synchronized so two threads making the first call cannot each create and return a different
     * id. apply writes to disk later but updates the in-memory preferences at once, so the next
     * call already reads the saved id.
     */
    private static synchronized String installUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            json.put("appChannel", appChannel);
            json.put("isStart", start);
            json.put("width", width);
            json.put("height", height);
            json.put("brand", brand);
            json.put("model", model);
            json.put("apiLevel", apiLevel);
            json.put("platformVersion", platformVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public String getUuid() {
        return uuid;
    }

    public String getAppChannel() {
        return appChannel;
    }

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    public boolean isStart() {
        return start;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public int getApiLevel() {
        return apiLevel;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }
}
