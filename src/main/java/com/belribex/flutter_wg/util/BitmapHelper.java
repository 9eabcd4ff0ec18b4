package com.belribex.flutter_wg.util;

import android.graphics.BitmapFactory;

import com.belribex.flutter_commons.plugins.PhotoHelperPlugin;

/**
 * Sample sizes for decoding images near a wanted size, by PhotoHelperPlugin's power-of-two rule.
 */
public class BitmapHelper {
    private BitmapHelper() {}

    /** For a square of {@code reqSize} from the bounds in {@code options}. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqSize, boolean isMax) {
        // Same size for width and height; options must already hold the source bounds.
        return PhotoHelperPlugin.calculateInSampleSize(options, reqSize, reqSize, isMax);
    }

    public static int calculateInSampleSize(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight, boolean isMax) {
        // These options carry only the bounds, so no file is read.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = sourceWidth;
        options.outHeight = sourceHeight;
        return PhotoHelperPlugin.calculateInSampleSize(options, targetWidth, targetHeight, isMax);
    }
}
