/*
 * Checks the two sample size rules directly, on BitmapFactory.Options whose bounds are set by hand
 * as a decode with inJustDecodeBounds would leave them.
 */
package com.belribex.flutter_commons;

import android.graphics.BitmapFactory;

import com.belribex.flutter_commons.plugins.ImagePlugin;
import com.belribex.flutter_commons.plugins.PhotoHelperPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SampleSizeTest {
    private static BitmapFactory.Options bounds(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return options;
    }

    @Test
    public void photoSampleSizeKeepsBothSidesAboveTheRequest() {
        // For 4000x3000 at 500x500, size 4 leaves 1000x750 with both sides still at least 500,
        // while 8 would give 500x375. The true flag gives 8. Images under the request, unknown
        // bounds or a zero request stay at 1.
        assertEquals(4, PhotoHelperPlugin.calculateInSampleSize(bounds(4000, 3000), 500, 500, false));
        assertEquals(8, PhotoHelperPlugin.calculateInSampleSize(bounds(4000, 3000), 500, 500, true));
        assertEquals(1, PhotoHelperPlugin.calculateInSampleSize(bounds(400, 300), 500, 500, false));
        assertEquals(1, PhotoHelperPlugin.calculateInSampleSize(bounds(-1, -1), 500, 500, true));
        assertEquals(1, PhotoHelperPlugin.calculateInSampleSize(bounds(4000, 3000), 0, 500, true));
    }

    @Test
    public void imageSampleSizeCapsThePixelCount() {
        // 400x300 for 50x50 gives 8, while 40x30, already under the request, stays at 1.
        assertEquals(8, ImagePlugin.calculateInSampleSize(bounds(400, 300), 50, 50));
        assertEquals(1, ImagePlugin.calculateInSampleSize(bounds(40, 30), 50, 50));
    }
}
