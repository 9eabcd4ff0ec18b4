/*
 * Tests the login channel asynchronously. login sends the call with a Result that stores the
 * outcome in answer[0]. The test then delivers a fake WeChat response or activity result, and
 * answer() waits for the stored Map. Tencent's static sInstances map is cleared before each test,
 * so no QQ session carries over from an earlier one.
 */
package com.belribex.third_helper;

import android.app.Activity;
import android.content.Intent;

import com.belribex.AppTest;
import com.tencent.tauth.Tencent;

import io.flutter.dart.Host;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginHelperPluginTest extends AppTest {
    private static final String CHANNEL = "com.belribex/login_helper";
    /**
     * A one-slot array lets the anonymous Result write the outcome; error stores only the message
     * and notImplemented a marker string.
     */
    private final Object[] answer = new Object[1];

    @Before
    public void noQQSession() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(Tencent.class, "sInstances").clear();
    }

    private void login(String method) {
        answer[0] = null;
        host.dart.call(CHANNEL, method, null, new MethodChannel.Result() {
            public void success(Object result) { answer[0] = result; }
            public void error(String code, String message, Object details) { answer[0] = message; }
            public void notImplemented() { answer[0] = "notImplemented"; }
        });
        // Waiting on a condition that is never true just gives the call 100 ms to be processed;
        // the false result is ignored.
        host.waitUntil(() -> false, 100);
    }

    private Map<?, ?> answer() {
        // Fails if nothing arrives within TIMEOUT_MS; a stored error string then fails the cast to
        // Map.
        assertTrue(host.waitUntil(() -> answer[0] != null, Host.TIMEOUT_MS));
        return (Map<?, ?>) answer[0];
    }

    private static Intent qqAnswer(String json) {
        // QQ's answer is a JSON string under the key_response extra.
        return new Intent().putExtra("key_response", json);
    }

    @Test
    public void wechatLoginAnswersWechatsCode() {
        Host.installApp("com.tencent.mm");
        login("loginWechat");
        // With WeChat installed, login starts an activity in its package and gives no answer until
        // WeChat's response is delivered.
        assertEquals("com.tencent.mm", shadowOf(host.activity).getNextStartedActivity().getComponent().getPackageName());
        assertNull(answer[0]);
        host.deliverWechatAnswer("auth", 0, "CODE42");
        assertEquals(Map.of("loginResult", "success", "loginMessage", "CODE42"), answer());

        login("loginWechat");
        host.deliverWechatAnswer("auth", -4, null);
        assertEquals("error", answer().get("loginResult"));
        // Error code -4 with no code gives an error whose message names the null code and the
        // error code.
        assertEquals("codeData null, errorCode: -4", answer().get("loginMessage"));
    }

    @Test
    public void qqLoginSuccessThenTheSessionIsValid() {
        Host.installApp("com.tencent.mobileqq");
        login("loginQQ");
        host.deliverActivityResult(Activity.RESULT_OK, qqAnswer("{\"access_token\":\"T1\",\"openid\":\"O1\"}"));
        assertEquals(Map.of("loginResult", "success", "loginMessage", Map.of("accessToken", "T1", "openId", "O1")), answer());

        login("loginQQ");
        // After a successful login the session is valid, so a second loginQQ answers error at
        // once, with no result delivered.
        assertEquals(Map.of("loginResult", "error", "loginMessage", "isSessionValid"), answer());
    }

    @Test
    public void qqLoginCancelErrorAndAnswerWithoutToken() {
        // Without QQ installed, the login answers error.
        login("loginQQ");
        assertEquals("error", answer().get("loginResult"));

        Host.installApp("com.tencent.mobileqq");
        login("loginQQ");
        host.deliverActivityResult(Activity.RESULT_CANCELED, null);
        assertEquals(Map.of("loginResult", "cancel"), answer());

        login("loginQQ");
        host.deliverActivityResult(Activity.RESULT_OK, new Intent().putExtra("key_error_code", -6).putExtra("key_error_msg", "denied"));
        assertEquals(Map.of("loginResult", "error", "loginMessage", "denied"), answer());

        login("loginQQ");
        host.deliverActivityResult(Activity.RESULT_OK, qqAnswer("{\"openid\":\"O1\"}"));
        // JSON lacking access_token is reported as a decode error, not as success.
        assertEquals(Map.of("loginResult", "error", "loginMessage", "json decode error"), answer());
    }
}
