/*
 * Reads the extra packaging info once through ApkPacker.Reader, parses it as JSON for channel and
 * is_starter, and caches the result in a static field for the process; any read or parse failure
 * falls back to a fixed default channel with starter false.
 */
package com.belribex.flutter_commons.util;

import android.content.Context;

import com.belribex.flutter_commons.entity.PackerInfo;

import org.json.JSONObject;

public class PackerUtil {
    private static PackerInfo sPackerInfo = null;

    private PackerUtil() {}

    /**
     * synchronized so concurrent first calls build the info only once; later calls return the
     * cached object and ignore the context.
     */
    private static synchronized PackerInfo getPackerInfo(Context context) {
        if (sPackerInfo == null) {
            String extraInfo = ApkPacker.Reader.read(context);
            try {
                JSONObject jsonObject = new JSONObject(extraInfo);
                PackerInfo packerInfo = new PackerInfo();
                packerInfo.setChannel(jsonObject.getString("channel"));
                packerInfo.setStarter(jsonObject.getBoolean("is_starter"));
                sPackerInfo = packerInfo;
            } catch (Exception e) { }
        }

        // Reached when reading or parsing failed or a key was missing; caching the default means
        // the read is not retried.
        if (sPackerInfo == null) {
            sPackerInfo = new PackerInfo();
            sPackerInfo.setChannel("hithway");
            sPackerInfo.setStarter(false);
        }

        return sPackerInfo;
    }

    public static boolean isStarter(Context context) {
        return getPackerInfo(context).isStarter();
    }

    public static String getChannel(Context context) {
        return getPackerInfo(context).getChannel();
    }
}
