package com.belribex.flutter_commons.util;

import android.content.Context;
import android.content.CursorLoader;

/**
 * The CursorLoader that PhotoHelper's loaders configure through its setters.
 */
public class CustomCursorLoader extends CursorLoader {
    /**
     * Queries start unset; uri, projection and selection come through CursorLoader's setters.
     */
    public CustomCursorLoader(Context context) {
        super(context);
    }
}
