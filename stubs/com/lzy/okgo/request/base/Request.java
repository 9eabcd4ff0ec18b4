// Stand-in for OkGo's Request (not served): a GET on a worker thread, written to the callback's
// file (through a temporary file, so a failed download leaves nothing behind); the callback hears
// of it on the main thread.
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Request<T, R extends Request> {
    private final String url;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Request(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Only onStart, downloadProgress, then onSuccess or onError are called; OkGo also calls
     * onFinish after either, which this stub's callback lacks.
     */
    public void execute(final FileCallback callback) {
        mainHandler.post(() -> callback.onStart((Request) this));
        new Thread(() -> {
            File file = callback.getDestFile();
            try {
                download(file, callback);
                mainHandler.post(() -> callback.onSuccess(Response.success(file)));
            } catch (IOException e) {
                mainHandler.post(() -> callback.onError(Response.error(e)));
            }
        }, "OkGo-download").start();
    }

    private void download(File file, FileCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            File dir = file.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("can't make " + dir);
            }
            File part = new File(file.getPath() + ".part");
            long total = connection.getContentLengthLong();
            long current = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    current += n;
                    final Progress progress = new Progress();
                    progress.currentSize = current;
                    progress.totalSize = total;
                    mainHandler.post(() -> callback.downloadProgress(progress));
                }
            }
            if (!part.renameTo(file)) {
                part.delete();
                throw new IOException("can't write " + file);
            }
        } finally {
            connection.disconnect();
        }
    }
}
