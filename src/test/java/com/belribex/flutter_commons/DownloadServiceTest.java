/*
 * Drives the download service through its method channel against a local HTTP server, then checks
 * files, request counts, install intents and how long the service runs. The server counts every
 * request in hits and serves APK bytes for paths ending in .apk and a PNG otherwise. It holds
 * requests under /slow/ until the slow latch opens. Each test gets a fresh server and temporary
 * folder.
 */
package com.belribex.flutter_commons;

import android.content.Intent;

import com.belribex.AppTest;
import com.belribex.flutter_commons.util.Ciphers;
import com.sun.net.httpserver.HttpServer;

import io.flutter.dart.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadServiceTest extends AppTest {
    private static final String CHANNEL = "com.belribex.commons/android_download_service";
    /**
     * A 6x4 PNG whose MD5 the tests pass as the expected checksum.
     */
    private static final byte[] IMAGE = MediaPluginsTest.image(6, 4, android.graphics.Bitmap.CompressFormat.PNG);
    private static final byte[] APK = "PK apk bytes".getBytes();

    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    private final CountDownLatch slow = new CountDownLatch(1);
    private File dir;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            if (exchange.getRequestURI().getPath().startsWith("/slow/")) {
                try {
                    // Blocks this request until the test or stopServer counts the latch down.
                    slow.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = exchange.getRequestURI().getPath().endsWith(".apk") ? APK : IMAGE;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        dir = Files.createTempDirectory("downloads").toFile();
    }

    @After
    public void stopServer() {
        // Opens the latch first, so a handler still blocked on a slow request returns before the
        // server stops.
        slow.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void download(String url, String md5, boolean isUpdateApk, String downloadDir, String fileName) {
        Map<String, Object> args = new HashMap<>();
        args.put("url", url);
        args.put("md5", md5);
        args.put("isUpdateApk", isUpdateApk);
        args.put("downloadDir", downloadDir);
        args.put("fileName", fileName);
        // The channel call itself answers null at once; the download runs in the background, so
        // tests poll for its effects.
        assertNull(host.call(CHANNEL, "startDownloadService", args).value);
    }

    @Test
    public void imageGoesToTheGivenFolderAndNameOnce() throws Exception {
        File target = new File(dir, "cover.png");
        download(url("/img/cover.png"), Ciphers.md5(IMAGE), false, dir.getPath(), "cover.png");
        assertTrue(host.waitUntil(target::exists, Host.TIMEOUT_MS));
        assertArrayEquals(IMAGE, Files.readAllBytes(target.toPath()));
        assertEquals(1, hits.get());

        // Same URL, folder and name again: the file already exists, so after a 300 ms wait the
        // server has still seen only one request.
        download(url("/img/cover.png"), Ciphers.md5(IMAGE), false, dir.getPath(), "cover.png");
        host.waitUntil(() -> false, 300);
        assertEquals(1, hits.get());
    }

    @Test
    public void withoutFolderAndNameTheMd5NamesTheFileInExternalFiles() {
        String md5 = Ciphers.md5(IMAGE);
        // With no folder or file name, the file lands in the external files folder as <md5>.png.
        File target = new File(Host.application().getExternalFilesDir(null), md5 + ".png");
        download(url("/img/pic.png"), md5, false, null, null);
        assertTrue(host.waitUntil(target::exists, Host.TIMEOUT_MS));
    }

    @Test
    public void apkWithMatchingMd5OpensTheInstallerAndAMismatchIsDeleted() {
        // Here dir is replaced by an apk folder under external files; the install intent refers to
        // the file by a content URI with the app's fileprovider authority.
        dir = new File(Host.application().getExternalFilesDir(null), "apk");
        File apk = new File(dir, "update.apk");
        download(url("/app/update.apk"), Ciphers.md5(APK), true, dir.getPath(), "update.apk");
        assertTrue(host.waitUntil(() -> shadowOf(Host.application()).peekNextStartedActivity() != null, Host.TIMEOUT_MS));
        Intent install = shadowOf(Host.application()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals(Host.application().getPackageName() + ".fileprovider", install.getData().getAuthority());
        assertTrue(apk.exists());

        File bad = new File(dir, "bad.apk");
        // An MD5 that cannot match the served bytes: the file is fetched, as the second hit shows,
        // and afterwards no longer exists.
        download(url("/app/bad.apk"), "0123456789abcdef0123456789abcdef", true, dir.getPath(), "bad.apk");
        assertTrue(host.waitUntil(() -> hits.get() == 2, Host.TIMEOUT_MS));
        host.waitUntil(() -> false, 300);
        assertFalse(bad.exists());
    }

    @Test
    public void theServiceRunsUntilItsDownloadEnds() {
        File target = new File(dir, "slow.png");
        download(url("/slow/slow.png"), null, false, dir.getPath(), "slow.png");
        // Once the request has arrived it is held, and after 300 ms the service is still the one
        // running. Releasing the latch lets the file finish and the service stop.
        assertTrue(host.waitUntil(() -> hits.get() == 1, Host.TIMEOUT_MS));
        host.waitUntil(() -> false, 300);
        assertEquals(1, host.runningServices().size());
        slow.countDown();
        assertTrue(host.waitUntil(() -> target.exists() && host.runningServices().isEmpty(), Host.TIMEOUT_MS));
    }

    @Test
    public void urlThatIsNeitherImageNorApkIsRefused() {
        // A .txt URL is refused before any service starts or any request reaches the server.
        download(url("/doc/readme.txt"), null, false, dir.getPath(), null);
        assertNull(shadowOf(Host.application()).peekNextStartedService());
        assertEquals(0, hits.get());
    }
}
