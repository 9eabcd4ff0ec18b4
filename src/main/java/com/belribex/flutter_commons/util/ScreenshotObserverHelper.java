/*
 * Watches the internal and external image tables of the media store for new screenshots and hands
 * each one to a callback as JPEG bytes without the status-bar area. initFileScreenshotObserver
 * registers two content observers on a private handler thread. Each change queries the newest
 * image taken within five seconds of now, and checkScreenShot keeps it only if its path holds a
 * screenshot keyword and differs from the last path reported. The decoded bitmap is then cropped,
 * compressed and delivered on the UI thread. All state is static, so one observer set serves the
 * whole process, and onDestroy must follow a call to initFileScreenshotObserver.
 */
package com.belribex.flutter_commons.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.view.View;

import io.flutter.Log;

import java.io.ByteArrayOutputStream;

public class ScreenshotObserverHelper {
    /**
     * The last activity passed to initFileScreenshotObserver; it serves queries, window bounds and
     * posting to the UI thread, and onDestroy clears it.
     */
    private static Activity activity;
    private static ContentObserver mInternalObserver;
    private static ContentObserver mExternalObserver;
    /**
     * 设定 5 秒内的图片变化，都认为是截屏
     */
    private final static long DEFAULT_DETECT_INTERVAL = 5000;
    /**
     * Only the path and the time taken are read back from each query.
     */
    private final static String[] MEDIA_PROJECTIONS = {
            MediaStore.Images.ImageColumns.DATA, //
            MediaStore.Images.ImageColumns.DATE_TAKEN, //
    };

    /**
     * Set when the observers are registered and cleared by onDestroy; initFileScreenshotObserver
     * registers only while it is null.
     */
    private static HandlerThread mHandlerThread;
    private static Handler mHandler;
    /**
     * 匹配的路径关键字
     */
    private static final String KEYWORDS[] = {
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap"
    };
    /**
     * Replaced on each init call, so only the latest callback receives screenshots.
     */
    static ScreenshotObserverCallback onScreenshotObserverCallback;

    //截屏结果回调
    public interface ScreenshotObserverCallback {
        void onResultCallback(byte[] photo);
    }

    //上次截屏的路径
    private static String screenShotPath;
    /**
     * 开启屏幕监听
     * @param activity
     * @param screenshotObserverCallback
     */
    public static void initFileScreenshotObserver(Activity activity, ScreenshotObserverHelper.ScreenshotObserverCallback screenshotObserverCallback) {
        onScreenshotObserverCallback=screenshotObserverCallback;
        ScreenshotObserverHelper.activity=activity;
        // Repeat calls made while registered only swap the callback and activity; the thread and
        // the observers are created and registered once.
        if (mHandlerThread==null) {
            mHandlerThread = new HandlerThread("Screenshot_Observer");
            mHandlerThread.start();
            // Observers deliver onChange on this background looper, so querying, decoding and
            // compressing stay off the UI thread.
            mHandler = new Handler(mHandlerThread.getLooper());
            mInternalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, mHandler);
            mExternalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mHandler);
            // Above API 28, changes to URIs below each table also trigger the observer.
            boolean notifyForDescendants = android.os.Build.VERSION.SDK_INT > 28;
            activity.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI,  notifyForDescendants, mInternalObserver);
            activity.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  notifyForDescendants, mExternalObserver);
        }
    }
    /**
     * 处理媒体数据库的改变时回调
     */
    private static void handleMediaContentChange(Uri contentUri) {
        Cursor cursor = null;
        try {
            // 数据改变时查询数据库中最后加入的一条数据
            String selection = MediaStore.Images.ImageColumns.DATE_TAKEN + " > ?" + " and " + MediaStore.Images.ImageColumns.DATE_TAKEN + " < ?";
            // With a current time of 100000 ms, only rows with DATE_TAKEN strictly between 95000
            // and 105000 match.
            String[] selectionArgs = new String[]{(System.currentTimeMillis() - DEFAULT_DETECT_INTERVAL) + "",
                    (System.currentTimeMillis() + DEFAULT_DETECT_INTERVAL) + ""};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From Android 11 the media store rejects a limit inside the sort order; it takes
                // the limit as a query argument.
                Bundle queryArgs = new Bundle();
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                cursor = activity.getContentResolver().query(contentUri, MEDIA_PROJECTIONS, queryArgs, null);
            } else {
                cursor = activity.getContentResolver().query(
                        contentUri,
                        MEDIA_PROJECTIONS,
                        selection,
                        selectionArgs,
                        MediaStore.Images.ImageColumns.DATE_ADDED + " desc limit 1");
            }

            // A null cursor or an empty result ends handling quietly; the finally block closes any
            // cursor that is open.
            if (cursor == null) {
                return;
            }

            if (!cursor.moveToFirst()) {
                return;
            }
            // 获取各列的索引
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);

            // 获取行数据
            String data = cursor.getString(dataIndex);
            long dateTaken = cursor.getLong(dateTakenIndex);
            handleMediaRowData(data, dateTaken);

        } catch (Exception e) {
             // Any failure, including a denied read of the media store, is printed and swallowed
             // so that the observer thread keeps running.
             e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Unregisters both observers, stops the thread and clears the static state so that a later
     * init registers again. Calling it without a prior init fails on the null thread.
     */
    public static void onDestroy(Context context) {
        context.getContentResolver().unregisterContentObserver(mInternalObserver);
        context.getContentResolver().unregisterContentObserver(mExternalObserver);
        mHandlerThread.quitSafely();
        mHandler.removeCallbacksAndMessages(null);
        mHandlerThread =null;
        mHandler =null;
        mInternalObserver=null;
        mExternalObserver=null;
        activity=null;

    }
    /**
     * 处理获取到的一行数据
     */
    private static void handleMediaRowData(final String data, long dateTaken) {
        // The visible frame's top is taken as the status-bar height, and its bottom limits the
        // crop.
        if (checkScreenShot(data, dateTaken)) {
            //获取状态栏高度
            View decorView = activity.getWindow().getDecorView();
            Rect rect= new Rect();
            decorView.getWindowVisibleDisplayFrame(rect);
            final int stateBarHeight = rect.top;
            //对图片进行切割
            Bitmap bitmap = BitmapFactory.decodeFile(data);
            if (bitmap != null) {
                resultCallback(bitmap, stateBarHeight, rect);
            }else{
                // 图片尚未写完时延迟重试一次
                if (mHandler != null) {
                    // Retried once, 3000 ms later on the observer thread, with the frame measured
                    // now; a second decode failure drops the screenshot.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = BitmapFactory.decodeFile(data);
                            if (bitmap != null) {
                                resultCallback(bitmap, stateBarHeight, rect);
                            }
                        }
                    }, 3000);
                }
            }
        } else {
         Log.d("TAG", "Not screenshot event");
        }
    }
    //图片转换
    private static void resultCallback(Bitmap bitmap,final int stateBarHeight,Rect rect){
        Log.d("TAG", "---resultCallback："+stateBarHeight);
        try {
            // Crops from y = top down to the frame's bottom at full width. With a top of 72 and a
            // bottom of 2340, rows 72 to 2339 remain, 2268 pixels high. A frame taller than the
            // image makes createBitmap throw, and the catch below prints the error.
            Bitmap croppedBitmap= Bitmap.createBitmap(bitmap, 0, stateBarHeight, bitmap.getWidth(), rect.bottom-stateBarHeight);
            ByteArrayOutputStream stream= new ByteArrayOutputStream();
            // JPEG at quality 100; the bytes then reach the callback on the UI thread.
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray= stream.toByteArray();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onScreenshotObserverCallback.onResultCallback(byteArray);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 判断图片路径是否是截图
     */
    private static boolean checkScreenShot(String data, long dateTaken) {
        Log.d("TAG", "---data："+data+"-----dateTaken："+dateTaken);
        /*
         * 判断依据一: 时间判断
         */
        // 如果拍摄时间在5秒以内则认为有效
        long current = System.currentTimeMillis();
        // dateTaken must lie strictly within the last 5000 ms. A row taken 3000 ms ago passes,
        // while one stamped in the future or 5000 ms old fails.
        if (current - dateTaken <= 0 || current - dateTaken >= DEFAULT_DETECT_INTERVAL) {
            return false;
        }
        /*
         * 判断依据二: 关键字判断
         */
        String path = data.toLowerCase();

        // 判断图片路径是否含有指定的关键字之一, 如果有, 则认为当前截屏了
        for (String keyword : KEYWORDS) {
            if (path.contains(keyword)) {

                // Repeated notifications for the same file report it only once.
                if (path.equals(screenShotPath)) {
                    return false;
                }
                // Remembered only when a keyword matches; the first matching keyword ends the
                // loop.
                screenShotPath = path;
                return true;
            }
        }


        return false;
    }
    /**
     * 监听媒体库的内容变化
     */
    private static class MediaContentObserver extends ContentObserver {

        private Uri mContentUri;

        /**
         * The handler sets the thread that onChange runs on, which here is the observer thread.
         */
        public MediaContentObserver(Uri contentUri, Handler handler) {
            super(handler);
            this.mContentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Each observer queries only its own table, whatever URI changed.
            Log.d("TAG", this.mContentUri.toString());
            // 传递当前更改的Uri
            handleMediaContentChange(mContentUri);
        }
    }

}
