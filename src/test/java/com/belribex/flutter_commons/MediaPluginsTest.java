/*
 * Exercises the gallery saver, photo helper, image info and screenshot channels of a launched app,
 * using local files and the media store. image() makes solid red bitmaps of a given size in
 * memory, and imageFile() writes them to disk as JPEG. Photo folder listings and screenshot events
 * come back later as Dart calls (onPhotoResult, onScreenShotResult), so those tests poll
 * host.dartCalls until the expected call arrives.
 */
package com.belribex.flutter_commons;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.belribex.AppTest;

import host.android.MediaStoreProvider;
import io.flutter.dart.Host;
import io.flutter.embedding.engine.FlutterEngine;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MediaPluginsTest extends AppTest {
    /**
     * Width and height set the decoded size that later asserts check; the quality of 90 affects
     * JPEG but is ignored for PNG, which is lossless.
     */
    public static byte[] image(int width, int height, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(200, 40, 40));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    public static File imageFile(File dir, String name, int width, int height) throws Exception {
        // Creates the folder first, since FileOutputStream fails when the parent is missing.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image(width, height, Bitmap.CompressFormat.JPEG));
        }
        return file;
    }

    @Test
    public void gallerySaverWritesWhereTheCodeSaysAndAnswersOnceScanned() throws Exception {
        String channel = "com.belribex.commons/gallery_saver";
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        byte[] png = image(8, 6, Bitmap.CompressFormat.PNG);
        // Raw PNG bytes are saved and the saved path comes back; the file must sit directly in
        // DCIM/Camera and hold exactly those bytes.
        String saved = (String) host.call(channel, "saveImageToGallery", png).value;
        assertEquals(camera.getPath(), new File(saved).getParent());
        assertArrayEquals(png, Files.readAllBytes(new File(saved).toPath()));

        File source = imageFile(Host.application().getCacheDir(), "edit.jpg", 8, 6);
        saved = (String) host.call(channel, "saveImageFileToGallery", source.getPath()).value;
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(saved).toPath()));
        // A video save keeps the file's length under an .mp4 name.
        saved = (String) host.call(channel, "saveVideoFileToGallery", source.getPath()).value;
        assertTrue(saved.endsWith(".mp4") && new File(saved).length() == source.length());
        // The app gallery path contains Pictures/Photo App and a GUJI_ file name prefix.
        saved = (String) host.call(channel, "saveImageFileToAppGallery", source.getPath()).value;
        assertTrue(saved.contains("/Pictures/Photo App/GUJI_"));
        assertEquals(source.length(), new File(saved).length());
        // An empty path answers null rather than an error.
        assertNull(host.call(channel, "saveImageFileToGallery", "").value);
    }

    @Test
    public void photoHelperGroupsPhotosIntoFoldersAndServesTheirBytes() throws Exception {
        String channel = "com.belribex.commons/photo_helper";
        File root = Environment.getExternalStoragePublicDirectory("");
        File a = imageFile(new File(root, "DCIM/Camera"), "a.jpg", 400, 300);
        File b = imageFile(new File(root, "DCIM/Camera"), "b.jpg", 40, 30);
        File c = imageFile(new File(root, "Pictures/Trips"), "c.jpg", 30, 40);
        // Only a and b are scanned into the media store; c gets there through refreshSystemPhoto
        // below, which checkLoad then confirms.
        for (File file : new File[]{a, b}) {
            MediaStoreProvider.scan(Host.application(), file.getPath());
        }
        // A new file reaches the media store through the scan broadcast.
        assertEquals("success", host.call(channel, "refreshSystemPhoto", Map.of("path", c.getPath())).kind);
        assertEquals(true, host.call("com.belribex.commons/image", "checkLoad", c.getPath()).value);
        // A video is no photo.
        String gallery = "com.belribex.commons/gallery_saver";
        // Saves a copy of a as an .mp4 video into the gallery; the counts below show it is not
        // listed among the photos.
        host.call(gallery, "saveVideoFileToGallery", a.getPath());
        // getPhotoDirs answers null at once and sends the folders later through onPhotoResult.
        assertNull(host.call(channel, "getPhotoDirs", null).value);
        assertTrue(host.waitUntil(() -> !host.dartCalls("onPhotoResult").isEmpty(), Host.TIMEOUT_MS));
        List<?> dirs = (List<?>) host.dartCalls("onPhotoResult").get(0).call.arguments;
        // Three entries: All Image first with all three photos, then one per folder, Camera with a
        // and b and Trips with c.
        assertEquals(3, dirs.size());
        Map<?, ?> all = (Map<?, ?>) dirs.get(0);
        assertEquals("All Image", all.get("name"));
        assertEquals(3, ((List<?>) all.get("photos")).size());
        Map<?, ?> camera = (Map<?, ?>) dirs.get(1);
        Map<?, ?> trips = (Map<?, ?>) dirs.get(2);
        // The two folder entries may come in either order, so they are swapped when Trips comes
        // first.
        if ("Trips".equals(camera.get("name"))) {
            Map<?, ?> swap = camera;
            camera = trips;
            trips = swap;
        }
        assertEquals("Camera", camera.get("name"));
        assertEquals(2, ((List<?>) camera.get("photos")).size());
        Map<?, ?> photo = (Map<?, ?>) ((List<?>) trips.get("photos")).get(0);
        assertEquals(c.getPath(), photo.get("path"));
        // c was made 30 wide and 40 high, and the reported width is the image's own.
        assertEquals(30, photo.get("width"));
        assertEquals("image/jpeg", photo.get("mimeType"));

        // Width and height of -1 ask for the photo's original file bytes, unchanged.
        byte[] original = (byte[]) host.call(channel, "getPhotoData", Map.of("photoId", a.getPath(), "width", -1, "height", -1)).value;
        assertArrayEquals(Files.readAllBytes(a.toPath()), original);
        // Asking 100x100 of the 400x300 photo gives 200 wide, half of 400: one halving keeps both
        // sides at or above 100, and a second would give 100x75.
        byte[] small = (byte[]) host.call(channel, "getPhotoData", Map.of("photoId", a.getPath(), "width", 100, "height", 100)).value;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(small, 0, small.length, bounds);
        assertEquals(200, bounds.outWidth);

        // A new photo saved: the album loader reloads.
        host.call(gallery, "saveImageToGallery", image(8, 6, Bitmap.CompressFormat.PNG));
        // A new image was just saved into DCIM/Camera, so listing again must bring the All Image
        // count to 4. Polling checks the latest onPhotoResult, since earlier ones stay in the
        // list.
        assertNull(host.call(channel, "getPhotoDirs", null).value);
        assertTrue(host.waitUntil(() -> {
            List<Host.DartCall> results = host.dartCalls("onPhotoResult");
            Object latest = ((List<?>) results.get(results.size() - 1).call.arguments).get(0);
            return ((List<?>) ((Map<?, ?>) latest).get("photos")).size() == 4;
        }, Host.TIMEOUT_MS));
    }

    @Test
    public void imageInfoFromBytesAndPaths() throws Exception {
        String channel = "com.belribex.commons/image";
        byte[] png = image(12, 7, Bitmap.CompressFormat.PNG);
        JSONObject info = new JSONObject((String) host.call(channel, "decodeImageInfo", Map.of("byteData", png)).value);
        assertEquals(12, info.getInt("width"));
        assertEquals(7, info.getInt("height"));
        assertEquals(12, host.call(channel, "decodeImageWidth", Map.of("byteData", png)).value);
        assertEquals(-1, host.call(channel, "decodeImageWidth", Map.of("byteData", new byte[]{1, 2, 3})).value);
        assertEquals("{}", host.call(channel, "decodeImageInfo", Map.of("byteData", new byte[]{1, 2, 3})).value);
        File notAnImage = new File(Host.application().getCacheDir(), "notes.txt");
        Files.write(notAnImage.toPath(), new byte[]{1, 2, 3});
        assertEquals("{}", host.call(channel, "decodePhotoInfo", notAnImage.getPath()).value);

        File file = imageFile(Environment.getExternalStoragePublicDirectory("DCIM/Camera"), "d.jpg", 9, 5);
        info = new JSONObject((String) host.call(channel, "decodePhotoInfo", file.getPath()).value);
        assertEquals(5, info.getInt("height"));
        MediaStoreProvider.scan(Host.application(), file.getPath());
        assertEquals(true, host.call(channel, "checkLoad", file.getPath()).value);
        assertEquals(false, host.call(channel, "checkLoad", "/sdcard/none.jpg").value);
    }

    @Test
    public void withNoActivityAttachedScreenShotAndPhotoDataAnswerNull() {
        // Detaching the engine leaves the plugins with no activity; both calls still succeed with
        // null, and the engine is attached again before the test ends.
        FlutterEngine engine = host.activity.getFlutterEngine();
        engine.detachFromActivity();
        assertEquals("success null", String.valueOf(host.call("com.belribex.commons/screen_shot", "getScreenShotData",
                Map.of("containStatusBar", true))));
        assertEquals("success null", String.valueOf(host.call("com.belribex.commons/photo_helper", "getPhotoData",
                Map.of("photoId", "/sdcard/none.jpg", "width", -1, "height", -1))));
        engine.attachToActivity(host.activity);
    }

    @Test
    public void screenShotsOfTheWindowAndFromTheMediaStore() throws Exception {
        String channel = "com.belribex.commons/screen_shot";
        DisplayMetrics metrics = Host.application().getResources().getDisplayMetrics();
        // With or without the status bar, the shot keeps the full display width.
        for (boolean statusBar : new boolean[]{true, false}) {
            byte[] png = (byte[]) host.call(channel, "getScreenShotData", Map.of("containStatusBar", statusBar)).value;
            Bitmap shot = BitmapFactory.decodeByteArray(png, 0, png.length);
            assertEquals(metrics.widthPixels, shot.getWidth());
        }

        // Registers the screenshot observer; host.screenshot() then triggers one, and the plugin
        // sends a JPEG of screen width through onScreenShotResult.
        host.call(channel, "screenshotObserver", null);
        host.screenshot();
        assertTrue(host.waitUntil(() -> !host.dartCalls("onScreenShotResult").isEmpty(), Host.TIMEOUT_MS));
        byte[] jpeg = (byte[]) host.dartCalls("onScreenShotResult").get(0).call.arguments;
        assertEquals(metrics.widthPixels, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

        // After unRegister, another screenshot must bring no new call, which is checked after a
        // 500 ms wait.
        host.call(channel, "unRegister", null);
        host.screenshot();
        host.waitUntil(() -> false, 500);
        assertEquals(1, host.dartCalls("onScreenShotResult").size());
    }
}
