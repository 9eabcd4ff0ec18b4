/*
 * Drives the wg core and image channels with maps shaped like Dart's arguments. Helpers build
 * nested workspace, model and target maps, write PNGs into the cache directory, and decode
 * answered bytes into Bitmaps. A core engine is addressed by engineId through init (which answers
 * a texture id) or initOffScreen, then setWorkspace and capture, then pause, resume and destroy. A
 * model's path is not read directly: the plugin asks Dart through getBytesFromKey, and the host
 * records that call. The image channel holds one loaded image between init and destroy.
 */
package com.belribex.flutter_wg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.belribex.AppTest;
import com.belribex.flutter_commons.MediaPluginsTest;

import io.flutter.dart.Host;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FlutterWgTest extends AppTest {
    private static final String CORE = "com.belribex.wg/core";
    private static final String IMAGE = "com.belribex.wg/image";

    /**
     * Arguments alternate key and value; an odd count throws at pairs[i + 1], and a non-String key
     * throws ClassCastException.
     */
    private static HashMap<String, Object> map(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * A render target whose key is what capture looks up; width and height set the captured size,
     * and it carries no nested targets.
     */
    private static HashMap<String, Object> target(String key, String name, int width, int height) {
        return map("key", key, "name", name, "width", width, "height", height, "scissorTestEnable", true,
                "scissorTestRegion", new ArrayList<>(Arrays.asList(0, 0, 8, 8)), "params", map("lut_identity", 0.5),
                "targets", new ArrayList<>());
    }

    /**
     * Fills every field the workspace reads for a model; tag stays null unless a test sets it, and
     * a null target gives an empty targets list.
     */
    private static HashMap<String, Object> model(String key, String path, double width, double height, HashMap<String, Object> target) {
        HashMap<String, Object> model = map("key", key, "tag", null, "path", path, "blendMode", 1, "blendValue", 1.0,
                "glBlendEnable", true, "glBlendSrcColorFactor", 1, "glBlendSrcAlphaFactor", -1,
                "glBlendDstColorFactor", 771, "glBlendDstAlphaFactor", -1, "transparent", 1.0, "scaleX", 1.0,
                "scaleY", 1.0, "translationX", 0.0, "translationY", 0.0, "width", width, "height", height, "angle", 0.0,
                "horFlip", 0, "disable", false, "blendScaleX", 1.0, "blendScaleY", 1.0, "blendTranslationX", 0.0,
                "blendTranslationY", 0.0, "blendAngle", 0.0, "imageOrientation", 1);
        // The lists are mutable ArrayLists, so code that receives the map can change them.
        model.put("targets", target == null ? new ArrayList<>() : new ArrayList<>(List.of(target)));
        return model;
    }

    private static HashMap<String, Object> workspace(String engineId, HashMap<String, Object>... models) {
        return map("engineId", engineId, "releaseUnusedFramebuffer", true,
                "workspace", map("models", new ArrayList<>(Arrays.asList(models))));
    }

    /**
     * BitmapFactory returns null for bytes it can't decode, so a bad answer surfaces as a
     * NullPointerException at the caller's getWidth.
     */
    private static Bitmap decode(Object bytes) {
        byte[] data = (byte[]) bytes;
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** Two colours: three quarters blue, one quarter yellow. */
    private static byte[] twoColours(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        // The yellow strip covers height / 4 rows; for 40 x 40 that is rows 0 to 10, leaving 30
        // rows blue.
        canvas.drawRect(0, 0, width, height / 4f, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** White is no swatch of a palette. */
    private static byte[] white() {
        Bitmap white = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        white.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(Host.application().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void coreEngineLifeCycle() throws Exception {
        File photo = file("photo.png", MediaPluginsTest.image(40, 30, Bitmap.CompressFormat.PNG));
        // An on-screen init answers a texture id, unlike initOffScreen, which is checked only for
        // success.
        Object textureId = host.call(CORE, "init", map("engineId", "e1", "width", 64, "height", 48)).value;
        assertNotNull(textureId);

        Host.Answer set = host.call(CORE, "setWorkspace", workspace("e1",
                model("e1.photo_model", photo.getPath(), 40.0, 30.0, target("t1", "lookup_filter", 20, 10))));
        assertEquals("success", set.kind);
        assertNull(set.value);
        // The first recorded getBytesFromKey call must carry the model's path, which shows that
        // the photo is loaded through Dart.
        assertEquals(photo.getPath(), ((Map<?, ?>) host.dartCalls("getBytesFromKey").get(0).call.arguments).get("path"));

        // Capture answers a PNG at the target's 20 x 10, not at the engine's 64 x 48; an unknown
        // key gives a null value.
        Bitmap capture = decode(host.call(CORE, "capture", map("engineId", "e1", "key", "t1")).value);
        assertEquals(20, capture.getWidth());
        assertEquals(10, capture.getHeight());
        assertNull(host.call(CORE, "capture", map("engineId", "e1", "key", "none")).value);

        assertEquals("success", host.call(CORE, "pause", map("engineId", "e1")).kind);
        assertEquals("success", host.call(CORE, "resume", map("engineId", "e1")).kind);
        Host.Answer destroyed = host.call(CORE, "destroy", map("engineId", "e1"));
        assertEquals("success", destroyed.kind);
    }

    @Test
    public void offScreenWorkspaceAnswersJpegCroppedToTheBackground() throws Exception {
        File photo = file("photo.png", MediaPluginsTest.image(40, 30, Bitmap.CompressFormat.PNG));
        assertEquals("success", host.call(CORE, "initOffScreen", map("engineId", "off", "width", 64, "height", 48)).kind);
        // Off screen, setWorkspace itself answers the rendered frame, at the engine's 64 x 48 when
        // the model size is zero.
        Bitmap frame = decode(host.call(CORE, "setWorkspace", workspace("off",
                model("off.photo_model", photo.getPath(), 0.0, 0.0, null))).value);
        assertEquals(64, frame.getWidth());
        assertEquals(48, frame.getHeight());

        host.call(CORE, "initOffScreen", map("engineId", "bg", "width", 64, "height", 48));
        // A background_model of 32 x 24 crops the answered frame to that size; repeating the same
        // call keeps 32, so crops don't pile up.
        Bitmap cropped = decode(host.call(CORE, "setWorkspace", workspace("bg",
                model("bg.background_model", "", 32.0, 24.0, null))).value);
        assertEquals(32, cropped.getWidth());
        assertEquals(24, cropped.getHeight());
        cropped = decode(host.call(CORE, "setWorkspace", workspace("bg",
                model("bg.background_model", "", 32.0, 24.0, null))).value);
        assertEquals(32, cropped.getWidth());

        // Palette backgrounds of a photo that Dart answers with an error, or of one with no swatch.
        HashMap<String, Object> missing = model("pal.missing_model", "/missing.png", 0.0, 0.0, null);
        HashMap<String, Object> blank = model("pal.white_model", file("blank.png", white()).getPath(), 0.0, 0.0, null);
        // Both models get the palette tag; in both cases setWorkspace still answers a full 64-wide
        // frame.
        missing.put("tag", "photoBackgroundPlatte_8_8");
        blank.put("tag", "photoBackgroundPlatte_8_8");
        host.call(CORE, "initOffScreen", map("engineId", "pal", "width", 64, "height", 48));
        assertEquals(64, decode(host.call(CORE, "setWorkspace", workspace("pal", missing)).value).getWidth());
        assertEquals(64, decode(host.call(CORE, "setWorkspace", workspace("pal", blank)).value).getWidth());
    }

    @Test
    public void imageSizeAndColours() throws Exception {
        byte[] png = twoColours(40, 40);
        assertEquals(List.of(40, 40), host.call(CORE, "getImageSize", map("imageByte", png)).value);
        // Bytes that don't decode give -1 for both dimensions rather than an error.
        assertEquals(List.of(-1, -1), host.call(CORE, "getImageSize", map("imageByte", new byte[]{1, 2})).value);

        File file = file("colours.png", png);
        int primary = (Integer) host.call(CORE, "getImagePrimaryColor", map("engineId", "x", "imagePath", file.getPath())).value;
        // The primary colour is the blue that fills three quarters of the image.
        assertTrue(Color.blue(primary) > 240 && Color.red(primary) < 16 && Color.green(primary) < 16);
        List<?> colours = (List<?>) host.call(CORE, "getImagePrimaryColors", map("engineId", "x", "imagePath", file.getPath())).value;
        // Exactly two colours come back, and the second is the yellow strip.
        assertEquals(2, colours.size());
        int second = (Integer) colours.get(1);
        assertTrue(Color.red(second) > 240 && Color.green(second) > 240 && Color.blue(second) < 16);
        // The bytes variant must give the same list as the path variant for the same PNG.
        assertEquals(colours, host.call(CORE, "getImagePrimaryColorsWithImageBytes", map("imageByte", png)).value);
        // No imageByte, undecodable bytes and an image without a swatch all answer success with a
        // null value, not an error.
        Host.Answer none = host.call(CORE, "getImagePrimaryColorsWithImageBytes", map());
        assertTrue(none.isSuccess());
        assertNull(none.value);
        assertEquals("success null", String.valueOf(host.call(CORE, "getImagePrimaryColorsWithImageBytes", map("imageByte", new byte[]{1, 2}))));
        File blank = file("white.png", white());
        assertEquals("success null", String.valueOf(host.call(CORE, "getImagePrimaryColor", map("engineId", "x", "imagePath", blank.getPath()))));
    }

    @Test
    public void imageChannelRendersTheLoadedImage() {
        byte[] png = MediaPluginsTest.image(30, 20, Bitmap.CompressFormat.PNG);
        HashMap<String, Object> render = map("lutBytes", MediaPluginsTest.image(64, 64, Bitmap.CompressFormat.PNG),
                "blendBytes", png, "blendMode", 2, "blendScaleType", 3, "intensity", 0.8);
        // Render before any init, and init without bytes, both answer error.
        assertEquals("error", host.call(IMAGE, "render", render).kind);
        assertEquals("error", host.call(IMAGE, "init", map()).kind);

        Host.Answer init = host.call(IMAGE, "init", map("bytes", png));
        assertEquals("success", init.kind);
        // A second init while an image is loaded is an error, so destroy must come first, as the
        // last two calls show.
        assertEquals("error", host.call(IMAGE, "init", map("bytes", png)).kind);
        Bitmap out = decode(host.call(IMAGE, "render", render).value);
        // The output keeps the loaded image's 30 x 20, not the 64 x 64 LUT.
        assertEquals(30, out.getWidth());
        assertEquals(20, out.getHeight());

        assertEquals("success", host.call(IMAGE, "destroy", map()).kind);
        assertEquals("success", host.call(IMAGE, "init", map("bytes", png)).kind);
    }
}
