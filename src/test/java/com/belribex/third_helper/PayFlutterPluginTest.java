/*
 * Tests the pay_flutter channel. pay takes an integer platform and an order string, and answers a
 * map with pay_status and pay_msg. In these tests 1 is Alipay, 2 is WeChat, 3 is QQ wallet and 4
 * opens a web order URL in WeChat. PayTask.setPaidForTest decides Alipay's outcome and is reset
 * after each test.
 */
package com.belribex.third_helper;

import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.belribex.AppTest;

import io.flutter.dart.Host;

import org.junit.After;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PayFlutterPluginTest extends AppTest {
    private static final String WECHAT_ORDER = "{\"appid\":\"wx0000000000000000\",\"partnerid\":\"1900000109\","
            + "\"prepayid\":\"wx2017\",\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1412000000\",\"sign\":\"s\"}";

    private Map<?, ?> pay(Object platform, String order) {
        Map<String, Object> args = new HashMap<>();
        args.put("platform", platform);
        args.put("order", order);
        // host.call waits for the answer; the WeChat case that answers only later uses
        // host.dart.call instead.
        return (Map<?, ?>) host.call("pay_flutter", "pay", args).value;
    }

    @After
    public void unpaid() {
        // Resets Alipay to unpaid so that a paid flag can't leak into later tests.
        PayTask.setPaidForTest(false);
    }

    @Test
    public void webOrderOpensItsUrlInWechat() {
        String order = "weixin://wxpay/bizpayurl?pr=abc";
        // Without WeChat the web order is an error; once it is installed, the answer is success
        // and the started view intent carries the order as its data.
        assertEquals("ERROR", pay(4, order).get("pay_status"));
        Host.installApp("com.tencent.mm");
        assertEquals("SUCCESS", pay(4, order).get("pay_status"));
        Intent view = host.takeStartedActivities().get(0);
        assertEquals(order, view.getDataString());
    }

    @Test
    public void wechatAndQQWalletNeedTheirApps() {
        Map<?, ?> wechat = pay(2, WECHAT_ORDER);
        assertEquals("ERROR", wechat.get("pay_status"));
        // With neither app installed, each platform answers ERROR with its own fixed message.
        assertEquals("未安装微信或者微信版本不支持微信支付", wechat.get("pay_msg"));
        Map<?, ?> qq = pay(3, "{}");
        assertEquals("ERROR", qq.get("pay_status"));
        assertEquals("未安装QQ或者QQ版本不支持QQ钱包", qq.get("pay_msg"));
    }

    @Test
    public void wechatPayAnswersFromWechatsAnswer() {
        Host.installApp("com.tencent.mm");
        final Object[] answer = new Object[1];
        host.dart.call("pay_flutter", "pay", Map.of("platform", 2, "order", WECHAT_ORDER), new io.flutter.plugin.common.MethodChannel.Result() {
            public void success(Object result) { answer[0] = result; }
            public void error(String code, String message, Object details) { answer[0] = message; }
            public void notImplemented() { answer[0] = "notImplemented"; }
        });
        // The 200 ms wait shows no answer comes before WeChat's; error code 0 then gives SUCCESS.
        host.waitUntil(() -> false, 200);
        assertNull(answer[0]);
        host.deliverWechatAnswer("pay", 0, null);
        host.waitUntil(() -> answer[0] != null, Host.TIMEOUT_MS);
        assertEquals("SUCCESS", ((Map<?, ?>) answer[0]).get("pay_status"));
    }

    @Test
    public void qqWalletAnswersUnpaid() {
        Host.installApp("com.tencent.mobileqq");
        String order = "{\"tokenId\":\"t\",\"nonce\":\"n\",\"timeStamp\":1412000000,\"bargainorId\":\"b\",\"sig\":\"s\"}";
        // Even with QQ installed, the wallet answers ERROR, which is the unpaid outcome.
        assertEquals("ERROR", pay(3, order).get("pay_status"));
    }

    @Test
    public void alipayAnswersUnpaidUnlessATestSaysPaid() {
        // By default Alipay answers the failure message; after setPaidForTest(true) the status is
        // SUCCESS.
        assertEquals("支付失败", pay(1, "app_id=1&biz_content=x").get("pay_msg"));
        PayTask.setPaidForTest(true);
        assertEquals("SUCCESS", pay(1, "app_id=1&biz_content=x").get("pay_status"));
    }

    @Test
    public void missingOrWrongPlatformIsAnErrorAndRegistrarAnswersNull() {
        // A null or non-integer platform gives the same type-error message, and registrar answers
        // success with a null value.
        assertEquals("支付类型错误", pay(null, "x").get("pay_msg"));
        assertEquals("支付类型错误", pay("wechat", "x").get("pay_msg"));
        assertNull(host.call("pay_flutter", "registrar", null).value);
        assertEquals("success", host.call("pay_flutter", "registrar", null).kind);
    }
}
