/*
 * Loads images from the external media store through the platform LoaderManager and groups them
 * into album directories for a PhotosResultCallback. getPhotoDirs and getPhotoDirsByQuery start a
 * loader whose callbacks create a PhotoDirectoryLoader. That loader runs either the given
 * CursorLoaderQuery or a default query for four image MIME types, newest first. When the cursor
 * arrives, onLoadFinished builds one directory per bucket plus an all-images directory placed
 * first. A separate broadcast helper asks the media scanner to index a file.
 */
package com.belribex.flutter_commons.util;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.belribex.flutter_commons.entity.PhotoDirectory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用场景：
 * 相册列表，可以单独拎出进行
 */
public class PhotoHelper {
    /**
     * When true, each loader result is logged; the flag is global for all callers.
     */
    public static boolean DEBUG=false;

    /**
     * 获取所有图片
     * @param activity
     * @param callback
     */
    public static void getPhotoDirs(Activity activity, PhotosResultCallback callback) {
        // Both entry points use loader id 0 in the activity's LoaderManager. initLoader reuses a
        // loader that already has that id, so a query passed later applies only when no such
        // loader exists yet.
        activity.getLoaderManager().initLoader(0, null, new PhotoDirLoaderCallbacks(activity, callback));
    }

    /**
     * 获取自定义的图片
     * @param activity
     * @param query
     * @param callback
     */
    public static void getPhotoDirsByQuery(Activity activity, CursorLoaderQuery query, PhotosResultCallback callback) {
        // A null query falls back to the default query inside PhotoDirectoryLoader.
        activity.getLoaderManager().initLoader(0, null, new PhotoDirLoaderCallbacks(activity, callback, query));
    }

    /**
     * A custom projection must still contain every column read in onLoadFinished, including
     * DATE_ADDED, because those reads use getColumnIndexOrThrow and throw when a column is
     * missing.
     */
    public static String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DATE_MODIFIED
    };

    /**
     * The four placeholders are filled in order by the four MIME types. Rows come newest
     * DATE_ADDED first, which makes each directory's first photo its newest.
     */
    private static CursorLoaderQuery setNormalQuery() {
        return new CursorLoaderQuery(IMAGE_PROJECTION
                , MediaStore.Images.Media.DATE_ADDED + " DESC"
                , "mime_type=? or mime_type=? or mime_type=? or mime_type=?"
                , new String[]{"image/jpeg", "image/jpg", "image/png", "image/webp"});
    }

    //相册目录回调
    public interface PhotosResultCallback {
        void onResultCallback(List<PhotoDirectory> photoDirectories);
    }



    /**
     * Bridges the loader to the result callback; queryObject stays null for getPhotoDirs, which
     * selects the default query.
     */
    static class PhotoDirLoaderCallbacks
    implements LoaderManager.LoaderCallbacks<Cursor> {
        Context context;
        CursorLoaderQuery queryObject;
        PhotosResultCallback resultCallback;

        public PhotoDirLoaderCallbacks(Context context, PhotosResultCallback resultCallback) {
            this.context = context;
            this.resultCallback = resultCallback;
        }

        public PhotoDirLoaderCallbacks(Context context, PhotosResultCallback resultCallback, CursorLoaderQuery queryObject) {
            this.context = context;
            this.resultCallback = resultCallback;
            this.queryObject = queryObject;
        }
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Called only when the LoaderManager has no loader for the id.
            return new PhotoDirectoryLoader(context, queryObject);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (PhotoHelper.DEBUG) Log.d("onLoadFinished", loader + "---" + data);
            // A null cursor produces no callback at all.
            if (data != null) {
                List<PhotoDirectory> directories = new ArrayList<>();
                PhotoDirectory allPhotoDirectory = new PhotoDirectory();
                allPhotoDirectory.setName("All Image");
                allPhotoDirectory.setId("ALL");

                // Rewinds first, because the LoaderManager can deliver the same cursor again with
                // its position past the end.
                data.moveToPosition(-1);
                while (data.moveToNext()) {
                    int imageId = data.getInt(data.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                    String bucketId = data.getString(data.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
                    String name = data.getString(data.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    String path = data.getString(data.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    int width = data.getInt(data.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH));
                    int height = data.getInt(data.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT));
                    String mimeType = data.getString(data.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
                    String dateModified = data.getString(data.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED));

                    // Each row gets a new directory object that is looked up with contains and
                    // indexOf, which rely on PhotoDirectory's equality; that is why id and name
                    // are set before the lookup.
                    PhotoDirectory directory = new PhotoDirectory();
                    directory.setId(bucketId);
                    directory.setName(name);

                    // The first row of a bucket fixes its cover path and date added, and later
                    // rows only add photos. With the default order, three rows from one bucket
                    // give one directory of three photos whose cover is the newest.
                    if (!directories.contains(directory)) {
                        directory.setCoverPath(path);
                        directory.addPhoto(imageId, path, width, height, mimeType, dateModified);
                        directory.setDateAdded(data.getLong(data.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)));
                        directories.add(directory);
                    } else {
                        directories.get(directories.indexOf(directory)).addPhoto(imageId, path, width, height, mimeType, dateModified);
                    }

                    // 添加到全部图片
                    allPhotoDirectory.addPhoto(imageId, path, width, height, mimeType, dateModified);
                }
                // With no rows at all, the all-images directory is still added but has no cover.
                if (allPhotoDirectory.getPhotoPaths().size() > 0) {
                    // 更新“所有图片”目录封面地址为第一个图片地址
                    allPhotoDirectory.setCoverPath(allPhotoDirectory.getPhotoPaths().get(0));
                }
                // 把ALL photos 插到第一
                directories.add(0, allPhotoDirectory);
                List<PhotoDirectory> afterFilter = new ArrayList<>();
                // Directories that have photos and a name but no id get the decimal string of the
                // name's hashCode as id; this changes the same objects that the directories list
                // holds.
                for(PhotoDirectory dirObj : directories){
                    if(dirObj.getPhotoPaths() != null && !dirObj.getPhotoPaths().isEmpty()){
                        if(TextUtils.isEmpty(dirObj.getName())){
                            afterFilter.add(dirObj);
                        }else{
                            // 没有 id 的目录用名称的 hashCode 作为 id
                            if(TextUtils.isEmpty(dirObj.getId())){
                                dirObj.setId("" + dirObj.getName().hashCode());
                            }
                        }
                    }else{
                        afterFilter.add(dirObj);
                    }
                }
                // The callback receives directories, with the all-images directory at index 0 even
                // when it is empty.
                if (resultCallback != null) {
                    resultCallback.onResultCallback(directories);
                }

            }

        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }




    /**
     * Points the cursor loader at the external images table and passes the query's four parts
     * straight through.
     */
    private static class PhotoDirectoryLoader extends CustomCursorLoader {

        public PhotoDirectoryLoader(Context context) {
            super(context);
        }

        public PhotoDirectoryLoader(Context context, CursorLoaderQuery queryObject) {
            super(context);
            if (queryObject == null){
                queryObject = setNormalQuery();
            }
            setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            setProjection(queryObject.getProjection());
            setSortOrder(queryObject.getSortOrder());
            setSelection(queryObject.getSelection());
            setSelectionArgs(queryObject.getSelectionArgs());
        }

    }

    /**
     * Holder for projection, sort order, selection and selection arguments; null fields reach the
     * loader as they are.
     */
    public static class CursorLoaderQuery{
        private String[] projection;
        private String sortOrder;
        private String selection;
        private String[] selectionArgs;

        public CursorLoaderQuery() {
        }

        public CursorLoaderQuery(String[] projection, String sortOrder, String selection, String[] selectionArgs) {
            setProjection(projection);
            setSelection(selection);
            setSelectionArgs(selectionArgs);
            setSortOrder(sortOrder);
        }

        public String[] getProjection() {
            return projection;
        }

        public void setProjection(String[] projection) {
            this.projection = projection;
        }

        public String getSortOrder() {
            return sortOrder;
        }

        public void setSortOrder(String sortOrder) {
            this.sortOrder = sortOrder;
        }

        public String getSelection() {
            return selection;
        }

        public void setSelection(String selection) {
            this.selection = selection;
        }

        public String[] getSelectionArgs() {
            return selectionArgs;
        }

        public void setSelectionArgs(String[] selectionArgs) {
            this.selectionArgs = selectionArgs;
        }
    }




    /**
     *刷新 相册
     *
     * @param context
     * @param file
     */
    public static void refreshSystemPhoto( Context context, File file) {
        // Asks the media scanner, by broadcast, to index the file so that it appears in the media
        // store; sending returns without waiting for the scan.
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
        // A null path is ignored; any other string becomes a File without a check that it exists.
        if (path != null) {
           refreshSystemPhoto(context, new File(path));
        }
    }

}
