/*
 * Downloads an image or APK from a URL in a background service and, for an APK, opens the system
 * installer once the file is complete. startDownloadService checks the URL's extension, derives a
 * file name and sends an intent. onHandleIntent unpacks that intent on the service's worker thread
 * and calls downloadFile. downloadFile skips URLs already in flight, tracked in a static map
 * shared with the callbacks, and skips files already present with the expected MD5. Otherwise it
 * starts an OkGo download and blocks until a callback reports success or error. The callbacks
 * drive a progress notification, drop the URL from the map, verify the MD5 and install the APK.
 */
package com.belribex.flutter_commons.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.belribex.flutter_commons.R;
import com.belribex.flutter_commons.util.Ciphers;
import com.belribex.flutter_commons.util.StorageHelper;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * 下载服务，APK 下载完成后自动安装
 */
public class DownLoadService extends IntentService {

    /**
     * Also names the IntentService worker thread, through the constructor.
     */
    private static final String TAG = "DownLoadService";

    /**
     * Action and extra keys that carry startDownloadService's arguments through the intent to
     * onHandleIntent.
     */
    private static final String ACTION_DOWNLOAD = "intentservice.action.download";
    private static final String KEY_DOWNLOAD_URL = "downloadUrl";
    private static final String KEY_DOWNLOAD_MD5 = "downloadMd5";
    private static final String KEY_FILE_NAME = "fileName";
    private static final String KEY_IS_UPDATE_APK = "is_update_apk";
    private static final String KEY_DOWNLOAD_DIR = "downloadDir";

    private static final String KEY_AD_TYPE = "adType";
    private static final String KEY_AD_ID = "adId";

    /**
     * URLs with a download in progress; key and value are both the URL. The map is created lazily
     * by startDownloadService, which must have run in this process before downloadFile reads it.
     */
    private static Map<String, String> mDownloadUrlMap;

    /**
     * Created by the first APK download's onStart and kept for the life of the service instance.
     * Non-APK downloads leave it null, so they show no notification unless an earlier APK created
     * it.
     */
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;

    /**
     * Used both as the notification channel ID and as the builder's channel.
     */
    private String notificationId = "downLoad";
    private String notificationName = "下载";

    public DownLoadService() {
        super(TAG);
    }

    public static void startDownloadService(Context context, String url, String md5,
                                            boolean isUpdateApk, String downloadDir, String fileName) {
        // Passes adType -1 and a null adId to the full overload.
        startDownloadService(context, url, md5, isUpdateApk, -1, null, downloadDir, fileName);
    }

    public static void startDownloadService(Context context, String url, String md5,
            boolean isUpdateApk) {
        // Also leaves the directory and file name null, so downloadFile's default directory and
        // the derived name apply.
        startDownloadService(context, url, md5, isUpdateApk, -1, null, null, null);
    }

    public static void startDownloadService(Context context, String url, String md5,
                                            boolean isUpdateApk, int adType, String adId,
                                            String downloadDir, String fileName) {
        Log.d(TAG, "DownLoadService: " + url + ", " + md5 + ", " + isUpdateApk + ", "
                + downloadDir + ", " + fileName);
        if (mDownloadUrlMap == null) {
            // Read and written from the service's worker thread and the download callbacks.
            mDownloadUrlMap = new ConcurrentHashMap<>();
        }

        // Extension tests use the URL path, so a query string does not hide the suffix. A URL with
        // no parsable path is tested as a whole.
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (path == null) {
            path = url;
        }
        // Only .apk, .jpg, .jpeg, .png, .gif and .webp paths, in any letter case, pass. Anything
        // else is logged and dropped without starting the service.
        if (!path.toLowerCase().endsWith(".apk") && !path.toLowerCase().endsWith(".jpg")
        && !path.toLowerCase().endsWith(".png") && !path.toLowerCase().endsWith(".gif")
        && !path.toLowerCase().endsWith(".webp")
        && !path.toLowerCase().endsWith(".jpeg")) {
            Log.w(TAG, "startDownloadService reject: " + url);
            return;
        }
        // Default name for path /files/app.apk: with no MD5 it is app.apk, and with MD5 abc123 it
        // is abc123.apk. The extension filter above guarantees the path holds a dot.
        if (TextUtils.isEmpty(fileName)) {
            if (TextUtils.isEmpty(md5)) {
                fileName = path.substring(path.lastIndexOf("/") + 1);
            } else {
                fileName = md5 + path.substring(path.lastIndexOf("."));
            }
        }

        Log.d("TAG", "------start---------DownLoadService----");
        Intent intent = new Intent(context, DownLoadService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(KEY_DOWNLOAD_URL, url);
        intent.putExtra(KEY_DOWNLOAD_MD5, md5);
        intent.putExtra(KEY_FILE_NAME, fileName);
        intent.putExtra(KEY_DOWNLOAD_DIR, downloadDir);
        intent.putExtra(KEY_IS_UPDATE_APK, isUpdateApk);
        intent.putExtra(KEY_AD_TYPE, adType);
        intent.putExtra(KEY_AD_ID, adId);
        // The service handles intents one at a time on its worker thread, so several calls queue
        // rather than run in parallel.
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (ACTION_DOWNLOAD.equals(intent.getAction())) {
                String downloadUrl = intent.getStringExtra(KEY_DOWNLOAD_URL);
                String downloadMd5 = intent.getStringExtra(KEY_DOWNLOAD_MD5);
                String fileName = intent.getStringExtra(KEY_FILE_NAME);
                String downloadDir = intent.getStringExtra(KEY_DOWNLOAD_DIR);
                boolean isUpdateApk = intent.getBooleanExtra(KEY_IS_UPDATE_APK, false);
                String adId = intent.getStringExtra(KEY_AD_ID);
                downloadFile(this, downloadUrl, downloadMd5, downloadDir, fileName,
                        isUpdateApk, -1, adId == null ? "" : adId);
            }
        }
    }

    private synchronized void downloadFile(Context context, final String url, final String md5,
            String downloadDir, String fileName,
            boolean isUpdateApk, final int adType, final String adId) {
        Log.d(TAG, "downloadFile: " + url + ", " + md5 + ", " + fileName);
        // A URL already being fetched is ignored, so a repeated request does not start a second
        // download of it.
        if (mDownloadUrlMap.containsKey(url)) {
            return;
        }
        String dirPath;
        // 未指定目录时使用外部存储的应用目录
        if (TextUtils.isEmpty(downloadDir)) {
            dirPath = "" + StorageHelper.getExternalFilesDir(this);
        } else {
            dirPath = downloadDir;
        }
        File outFile = new File(dirPath, fileName);
        // An existing file is only reused or checked when an MD5 is given. Without one, the file
        // is downloaded again.
        if (outFile.exists() && !TextUtils.isEmpty(md5)) {
            if (isUrlApk(url)) {
                // A matching APK is installed straight away and no download happens. A mismatching
                // one is deleted first only for update APKs; otherwise the download goes ahead
                // with the old file still in place.
                if (Ciphers.md5(outFile).equals(md5)) {
                    installApk(context, outFile);
                    Log.i(TAG, "downloadFile already exists: " + outFile.getAbsolutePath());
                    return;
                } else if (isUpdateApk) {
                    deleteFile(outFile);
                }
            } else {
                // A non-APK file with the right MD5 is kept as is; a mismatch falls through to a
                // fresh download.
                String md5String = Ciphers.md5(outFile);
                if (md5String.equals(md5)) {
                    return;
                }
            }
        }
        // Marked as in flight before the request starts. Both onSuccess and onError remove it, so
        // a finished or failed URL can be requested again.
        mDownloadUrlMap.put(url, url);
        // The service stops once onHandleIntent returns, so it waits here for the download's end.
        final CountDownLatch finished = new CountDownLatch(1);
        // md5不相同，或者文件不存在
        OkGo.<File>get(url)
            .execute(new FileCallback(dirPath, fileName) {
                // Set in onStart; notification updates and cancels are skipped until it is set.
                private String downloadUrl;
                @Override
                public void onStart(Request<File, ? extends Request> request) {
                    super.onStart(request);
                    Toast.makeText(context, "下载中...", Toast.LENGTH_LONG).show();
                    downloadUrl = url;
                    // Only APK downloads create the notification, and only once per service
                    // instance. It is keyed by the URL's hash, so progress updates and the cancel
                    // target the same entry.
                    if (mNotificationManager == null && isUrlApk(url)) {
                        mNotificationBuilder = new NotificationCompat.Builder(context,
                                notificationId)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                        R.mipmap.ic_launcher_large))
                                .setContentTitle("下载中...")
                                .setAutoCancel(true);

                        mNotificationManager = (NotificationManager) getSystemService(
                                Context.NOTIFICATION_SERVICE);
                        // Notification channels exist from Android O on, and a notification posted
                        // there needs one. Low importance keeps it silent.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                            NotificationChannel notificationChannel = new NotificationChannel(
                                    notificationId,
                                    notificationName,
                                    NotificationManager.IMPORTANCE_LOW);
                            mNotificationManager.createNotificationChannel(notificationChannel);
                        }
                        mNotificationManager.notify(url.hashCode(),
                                mNotificationBuilder.build());
                    }
                }

                @Override
                public void onSuccess(Response<File> response) {
                    // Removing the URL and releasing the latch come first, so the worker thread
                    // resumes even if a later step throws.
                    mDownloadUrlMap.remove(url);
                    finished.countDown();
                    if (mNotificationManager != null && downloadUrl != null) {
                        mNotificationManager.cancel(downloadUrl.hashCode());
                    }
                    File downloadedFile = response.body();

                    Log.i(TAG, "downloadFile complete: " + downloadedFile.getAbsolutePath());
                    // Only APKs get the MD5 check and install; a downloaded image is just left in
                    // place. When an MD5 is given and does not match, the APK is deleted rather
                    // than installed.
                    if (isFileApk(downloadedFile)) {
                        if (!TextUtils.isEmpty(md5) && !md5.equals(Ciphers.md5(downloadedFile))) {
                            Log.w(TAG, "downloadFile md5 mismatch: " + downloadedFile.getAbsolutePath());
                            deleteFile(downloadedFile);
                            return;
                        }
                        installApk(context, downloadedFile);
                    }
                }

                @Override
                public void onError(Response<File> response) {
                    super.onError(response);
                    mDownloadUrlMap.remove(url);
                    finished.countDown();
                    if (mNotificationManager != null && downloadUrl != null) {
                        mNotificationManager.cancel(downloadUrl.hashCode());
                    }
                }

                @Override
                public void downloadProgress(Progress progress) {
                    super.downloadProgress(progress);
                    // Percentage rounded from bytes so far over the total; for example, 512 of
                    // 2048 bytes gives 25.
                    final int p = (int)Math.round((double) progress.currentSize / progress.totalSize * 100.0);
                    // An unknown or empty total gives no percentage.
                    if (mNotificationBuilder != null && progress.totalSize > 0) {
                        mNotificationBuilder.setContentInfo(String.valueOf(p) + "%")
                                .setProgress(100, p, false);
                        if (downloadUrl != null) {
                            // Reposting with the same ID updates the existing notification in
                            // place.
                            mNotificationManager.notify(downloadUrl.hashCode(),
                                    mNotificationBuilder.build());
                        }
                    }
                }

            });
        try {
            // Holds the worker thread, and this object's lock, until a callback counts down.
            finished.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; the method then returns
            // without waiting further.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Deletes children first because File.delete only removes empty directories. A missing file is
     * ignored, and failures are not reported.
     */
    private static void deleteFile(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File file1 : files) {
                        deleteFile(file1);
                    }
                }
            }
            file.delete();
        }
    }

    /**
     * Judged by the saved file name, so the result follows the chosen fileName rather than the
     * URL.
     */
    private boolean isFileApk(File file) {
        String url = file.getName();
        return url.toLowerCase().endsWith(".apk");
    }

    /**
     * Same path-based test as startDownloadService's filter, limited to .apk.
     */
    private boolean isUrlApk(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (path == null) {
            path = url;
        }
        return path.toLowerCase().endsWith(".apk");
    }

    /**
     * Opens the package installer on the given file; it is public, so it can be called from
     * outside the service.
     */
    public static void installApk(Context context, File file) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N, file URIs may not be shared with other apps. A content URI from the
            // FileProvider with authority packageName.fileprovider is used instead, with read
            // permission granted to the installer.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // An absolute path has no scheme, so this falls through to a file URI.
            uri = Uri.parse(file.getAbsolutePath());
            if (uri.getScheme() == null) {
                uri = Uri.fromFile(new File(file.getAbsolutePath()));
            }
        }
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        try {
            // If no activity handles the install intent, nothing happens.
            context.startActivity(install);
        } catch (ActivityNotFoundException e) {
        }

    }

}
