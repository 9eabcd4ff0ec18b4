package com.belribex.third_helper.share;

import android.graphics.BitmapFactory;

public class FileUtil {
    private FileUtil() {}

    /**
     * The largest power of two that keeps the longer side of the image at {@code path} at least
     * {@code size}; 1 for a smaller image or one that can't be read. Null options are read from the
     * file.
     */
    public static int getInSampleSize(String path, BitmapFactory.Options options, int size) {
        // Given options must already hold the bounds; they are used as is.
        if (options == null) {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
        }
        int longerSide = Math.max(options.outWidth, options.outHeight);
        int inSampleSize = 1;
        // Example: longer side 4000 and size 1000 give 4, since 4000/8 = 500 falls below 1000. A
        // size of 0 or less gives 1.
        while (size > 0 && longerSide / (inSampleSize * 2) >= size) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
