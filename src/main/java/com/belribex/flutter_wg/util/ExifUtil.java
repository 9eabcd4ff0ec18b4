/*
 * Decodes image bytes into a Bitmap and applies the rotation or mirroring that an EXIF orientation
 * value calls for. The public method maps each orientation constant to a rotation angle and flip
 * flags. The private overload decodes the bytes, then builds a matrix only when a transform is
 * needed.
 */
package com.belribex.flutter_wg.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

public class ExifUtil {

    private ExifUtil() {
    }

    /**
     * Unknown orientation values fall through to the default case and return the decoded bitmap
     * unchanged.
     */
    public static Bitmap getRequireBitmap(byte[] data, BitmapFactory.Options options, int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return getRequireBitmap(data, options, 90f, false, false);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return getRequireBitmap(data, options, 180f, false, false);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return getRequireBitmap(data, options, 270f, false, false);
            // Transverse and transpose are each a quarter turn followed by a horizontal mirror,
            // differing only in the direction of the turn.
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return getRequireBitmap(data, options, -90f, true, false);
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return getRequireBitmap(data, options, 90f, true, false);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return getRequireBitmap(data, options, 0, true, false);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return getRequireBitmap(data, options, 0, false, true);
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                return getRequireBitmap(data, options, 0, false, false);
        }
    }

    /**
     * data must be non-null, since its length is read before decoding.
     */
    private static Bitmap getRequireBitmap(byte[] data, BitmapFactory.Options options, float rotation, boolean flipHorizontal, boolean flipVertical) {
        // decodeByteArray returns null if the bytes cannot be decoded; null is then returned
        // untransformed.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data,0,data.length,options);
        if (bitmap != null && (rotation != 0 || flipHorizontal || flipVertical)) {
            Matrix matrix = new Matrix();
            // postRotate then postScale applies the flip after the rotation. A 4000x3000 image
            // rotated 90 degrees comes back as 3000x4000, with filtering on.
            matrix.postRotate(rotation);
            matrix.postScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } else {
            return bitmap;
        }
    }

}
