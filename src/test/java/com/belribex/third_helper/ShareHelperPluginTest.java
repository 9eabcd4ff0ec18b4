/*
 * Tests the share channel. share sends platform, type and params (content, an optional logo path,
 * and a title) with a Result that stores the outcome, and answer() waits, then reads ShareCallBack
 * from the answered map. Platforms 1 and 2 go through QQ, 3 and 4 through WeChat, 5 through Weibo,
 * and 6 and 7 through Instagram and Facebook. The content used is a link for type 1, an image for
 * type 2 and a video for type 3. setUp clears Tencent's instances and writes a 300 x 200 JPEG into
 * the external files share directory.
 */
package com.belribex.third_helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.belribex.AppTest;
import com.belribex.flutter_commons.MediaPluginsTest;
import com.belribex.third_helper.share.ShareHelper;
import com.tencent.tauth.Tencent;

import io.flutter.dart.Host;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareHelperPluginTest extends AppTest {
    private static final String CHANNEL = "com.belribex/share_helper";
    /**
     * One-slot holder written by the anonymous Result: a Map on success, a message string on
     * error.
     */
    private final Object[] answer = new Object[1];
    private File image;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.<Map<?, ?>>getStaticField(Tencent.class, "sInstances").clear();
        image = MediaPluginsTest.imageFile(Host.application().getExternalFilesDir("share"), "share.jpg", 300, 200);
    }

    private void share(int platform, int type, String content) {
        share(platform, type, content, null);
    }

    private void share(int platform, int type, String content, String logo) {
        Map<String, Object> params = new HashMap<>();
        params.put(ShareHelper.SHARE_KEY_CONTENT, content);
        // With no logo the key is left out entirely, not mapped to null.
        if (logo != null) {
            params.put(ShareHelper.SHARE_KEY_LOGO_PATH, logo);
        }
        params.put(ShareHelper.SHARE_KEY_TITLE, "title");
        answer[0] = null;
        host.dart.call(CHANNEL, "share", Map.of("platform", platform, "type", type, "params", params), new MethodChannel.Result() {
            public void success(Object result) { answer[0] = result; }
            public void error(String code, String message, Object details) { answer[0] = message; }
            public void notImplemented() { answer[0] = "notImplemented"; }
        });
        // Gives the call 100 ms to be dispatched; the false result is ignored.
        host.waitUntil(() -> false, 100);
    }

    private Object answer() {
        assertTrue(host.waitUntil(() -> answer[0] != null, Host.TIMEOUT_MS));
        // A stored error string fails this cast to Map, so only success answers pass.
        return ((Map<?, ?>) answer[0]).get("ShareCallBack");
    }

    private Object installed(int platform) {
        // checkInstall answers its result as the string "true" or "false", not a Boolean.
        return ((Map<?, ?>) host.call(CHANNEL, "checkInstall", Map.of("platform", platform)).value).get("result");
    }

    @Test
    public void checkInstallIsTrueOnlyForInstalledApps() {
        // With nothing installed, every platform from 1 to 7 reports false.
        for (int platform = 1; platform <= 7; platform++) {
            assertEquals("false", installed(platform));
        }
        Host.installApp("com.tencent.mobileqq");
        Host.installApp("com.instagram.android");
        // Installing QQ makes platforms 1 and 2 true and Instagram makes 6 true, while 3 and 7
        // stay false with WeChat and Facebook absent.
        assertEquals("true", installed(1));
        assertEquals("true", installed(2));
        assertEquals("false", installed(3));
        assertEquals("true", installed(6));
        assertEquals("false", installed(7));
    }

    @Test
    public void wechatSharesAnswerFromWechatsAnswer() throws Exception {
        Host.installApp("com.tencent.mm");
        // Link, image and video shares each answer only after WeChat's response; error code -2
        // gives error.
        share(3, 1, "https://example.com/p/1");
        host.deliverWechatAnswer("share", 0, "webpage1");
        assertEquals("success", answer());
        share(4, 2, image.getPath());
        host.deliverWechatAnswer("share", 0, "img1");
        assertEquals("success", answer());
        share(3, 3, "https://example.com/v.mp4");
        host.deliverWechatAnswer("share", -2, null);
        assertEquals("error", answer());

        // A large, busy logo: too big for a thumbnail unless sampled down.
        Bitmap noise = Bitmap.createBitmap(2000, 2000, Bitmap.Config.ARGB_8888);
        // A fixed seed makes the noise the same each run; full alpha with random RGB keeps the
        // JPEG large.
        int[] pixels = new int[2000 * 2000];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        noise.setPixels(pixels, 0, 2000, 0, 0, 2000, 2000);
        File logo = new File(image.getParentFile(), "logo.jpg");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            noise.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        share(3, 1, "https://example.com/p/2", logo.getPath());
        // The logo share still waits for WeChat's response before answering.
        assertNull("no answer before WeChat's", answer[0]);
        host.deliverWechatAnswer("share", 0, "webpage2");
        assertEquals("success", answer());
    }

    @Test
    public void qqAndQzoneAndWeiboAnswerFromTheirAppsResult() {
        Host.installApp("com.tencent.mobileqq");
        share(1, 1, "https://example.com/p/1");
        // QQ's RESULT_OK with a key_response of "{}" gives success, and a cancelled result gives
        // cancel.
        host.deliverActivityResult(Activity.RESULT_OK, new Intent().putExtra("key_response", "{}"));
        assertEquals("success", answer());
        share(2, 2, image.getPath());
        host.deliverActivityResult(Activity.RESULT_CANCELED, null);
        assertEquals("cancel", answer());

        Host.installApp("com.sina.weibo");
        share(5, 2, image.getPath());
        // The Weibo share is started for a result with the image path as an extra; error code 0
        // then gives success.
        Intent weibo = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        assertEquals(image.getPath(), weibo.getStringExtra("_weibo_message_image_path"));
        host.deliverActivityResult(Activity.RESULT_OK, new Intent().putExtra("_weibo_resp_errcode", 0));
        assertEquals("success", answer());
    }

    @Test
    public void instagramFacebookAndQQVideoSendTheFileByContentUri() {
        String[] packages = {"com.instagram.android", "com.facebook.katana"};
        // Platforms 6 and 7 start a chooser wrapping an ACTION_SEND aimed at the app's package,
        // with the image passed as a content Uri from the file provider.
        for (int i = 0; i < 2; i++) {
            share(6 + i, 2, image.getPath());
            Intent chooser = shadowOf(host.activity).getNextStartedActivity();
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(packages[i], send.getPackage());
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("com.belribex.android.fileprovider", stream.getAuthority());
        }

        ComponentName jump = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        Host.installApp("com.tencent.mobileqq");
        // A QQ video share (type 3) starts QQ's JumpActivity directly, with a stream Uri whose
        // authority is the app package plus ".fileprovider".
        share(1, 3, image.getPath());
        Intent video = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(jump, video.getComponent());
        assertEquals(Host.application().getPackageName() + ".fileprovider",
                ((Uri) video.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }
}
