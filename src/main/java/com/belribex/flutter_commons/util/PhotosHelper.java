/*
 * Static media-store helpers: a media-scanner broadcast for a file or a path, and a lookup from a
 * file path to the content URI of its image row.
 */
package com.belribex.flutter_commons.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class PhotosHelper {


    /**
     *刷新 相册
     *
     * @param context
     * @param file
     */
    public static void refreshSystemPhoto( Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);// 激发它去扫描这个文件
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    /**
     * 刷新 相册
     * @param context
     * @param path
     */
    public static void refreshSystemPhoto( Context context, String path) {
        if (path != null) {
           refreshSystemPhoto(context, new File(path));
        }
    }

    /**
     * 根据图片地址获取图片uri
     *
     * @param context
     * @param path 图片地址
     * @return
     */
    public static Uri getMediaUriFromPath(Context context, String path) {
        // Returns null for a null context or when no external image row has DATA equal to path.
        // Otherwise the row's _ID is appended to the images URI, so an id of 42 becomes its last
        // path segment.
        if (context == null) {
            return null;
        }
        Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(mediaUri, null,
                MediaStore.Images.Media.DATA + "= ?",
                new String[] { path }, null);

        Uri uri = null;
        if (cursor.moveToFirst()) {
            uri = ContentUris.withAppendedId(mediaUri,
                    cursor.getLong(cursor
                            .getColumnIndex(MediaStore.MediaColumns._ID)));
        }
        cursor.close();
        return uri;
    }

}
