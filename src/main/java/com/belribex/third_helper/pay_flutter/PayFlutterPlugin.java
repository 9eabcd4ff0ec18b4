/*
 * Bridges a Flutter method channel named pay_flutter to native payments. A "pay" call picks
 * Alipay, WeChat or QQ by a numeric platform and hands the order to Payment, or for platform 4
 * opens the order string as a URI. The Dart Result of the latest pay call is kept in a field and
 * answered through result(), which sends a map with pay_status and pay_msg and then clears the
 * field. Payment reports back through onPaymentResult, because this plugin registers itself as its
 * callback. The activity and a fresh Payment are bound on activity attach and unregistered on
 * detach.
 */
package com.belribex.third_helper.pay_flutter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belribex.third_helper.pay_flutter.payment.Payment;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterNativeView;

import java.util.HashMap;
import java.util.Map;

public class PayFlutterPlugin implements FlutterPlugin,
        MethodChannel.MethodCallHandler,
        ActivityAware,
        PluginRegistry.ViewDestroyListener,
        Payment.Callback {
    private static final String PLUGIN_NAME = "pay_flutter";

    private MethodChannel channel;
    private Activity activity;
    private Payment payment;
    private ActivityPluginBinding activityPluginBinding;

    /**
     * Pending reply for the most recent pay call. A new pay call replaces it, and only the current
     * one receives later payment results.
     */
    private MethodChannel.Result result;

    /**
     * Entry point for the v1 embedding. The registrar supplies both activity and messenger, so
     * Payment is set up right away.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        new PayFlutterPlugin().onAttachedToEngine(registrar.activity(), registrar.messenger());
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // v2 passes no activity here, so payment stays unset until onAttachedToActivity.
        onAttachedToEngine(null, binding.getFlutterEngine().getDartExecutor());
    }

    private void onAttachedToEngine(Activity activity, BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, PLUGIN_NAME);
        channel.setMethodCallHandler(this);
        // The v1 registrar hands the activity in here; v2 brings it in onAttachedToActivity.
        if (activity != null) {
            this.activity = activity;
            payment = new Payment();
            payment.register(activity, this);
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Clearing the handler stops calls from reaching this plugin once the engine detaches.
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        this.activityPluginBinding = activityPluginBinding;
        this.activity = activityPluginBinding.getActivity();
        // A new Payment is made on every activity attach, a config-change reattach included.
        payment = new Payment();
        payment.register(activity, this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A config change unregisters Payment from the old activity, and the reattach then builds
        // and registers a new one.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityPluginBinding) {
        onAttachedToActivity(activityPluginBinding);
    }

    @Override
    public void onDetachedFromActivity() {
        // Payment is unregistered with the same activity it was registered with, before the field
        // is cleared.
        payment.unregister(this.activity);
        this.activity = null;
    }

    /**
     * Platform codes sent from Dart. onMethodCall maps them to Payment's own TYPE_ constants, and
     * code 4 skips Payment entirely.
     */
    private static final int PAY_TYPE_ALIPAY = 1;
    private static final int PAY_TYPE_WX = 2;
    private static final int PAY_TYPE_QQ = 3;
    private static final int PAY_TYPE_WX_WEB = 4;

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("pay")) {
            // Stored before parsing, so every error path below can answer through result().
            this.result = result;
            int platform = 0;
            try {
                // A missing or non-numeric platform reports an error; 0 then stops the call, and
                // platform 0, like an unknown number, reports the same error (answered once).
                platform = Integer.parseInt(String.valueOf((Object) call.argument("platform")));
            } catch (Exception e) {
                Map<String, Object> map = new HashMap<>();
                map.put("pay_status", "ERROR");
                map.put("pay_msg", "支付类型错误");
                result(map);
            }
            if (platform == 0) {
                Map<String, Object> map = new HashMap<>();
                map.put("pay_status", "ERROR");
                map.put("pay_msg", "支付类型错误");
                result(map);
                return;
            }
            // For platform 4, the order is parsed as a URI and opened with ACTION_VIEW. If no app
            // can handle it, startActivity throws and the caller gets the WeChat-not-installed
            // error. Otherwise SUCCESS means only that the jump happened, not that payment
            // completed.
            String order = call.argument("order");
            switch (platform) {
                case PAY_TYPE_ALIPAY:
                    payment.pay(activity, Payment.TYPE_ALIPAY, order);
                    break;
                case PAY_TYPE_WX:
                    payment.pay(activity, Payment.TYPE_WECHAT, order);
                    break;
                case PAY_TYPE_QQ:
                    payment.pay(activity, Payment.TYPE_QQ, order);
                    break;
                case PAY_TYPE_WX_WEB:
                    Uri uri = Uri.parse(order);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        activity.startActivity(intent);
                        Map<String, Object> map = new HashMap<>();
                        map.put("pay_status", "SUCCESS");
                        map.put("pay_msg", "跳转成功");
                        result(map);
                    } catch (Exception e) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("pay_status", "ERROR");
                        map.put("pay_msg", "未安装微信或者微信版本不支持微信支付");
                        result(map);
                    }
                    break;
                default:
                    Map<String, Object> map = new HashMap<>();
                    map.put("pay_status", "ERROR");
                    map.put("pay_msg", "支付类型错误");
                    result(map);
                    break;
            }
        } else if (call.method.equals("registrar")) {
            // registrar needs no native work and is acknowledged with null.
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public boolean onViewDestroy(FlutterNativeView flutterNativeView) {
        payment.unregister(activity);
        return false;
    }

    @Override
    public void onPaymentResult(int type, int resultCode, String errorMsg) {
        Map<String, Object> map = new HashMap<>();
        if (resultCode == Payment.RESULT_NOT_INSTALLED) {
            switch (type) {
                case Payment.TYPE_QQ:
                    map.put("pay_status", "ERROR");
                    map.put("pay_msg", "未安装QQ或者QQ版本不支持QQ钱包");
                    result(map);
                    break;
                case Payment.TYPE_WECHAT:
                    map.put("pay_status", "ERROR");
                    map.put("pay_msg", "未安装微信或者微信版本不支持微信支付");
                    result(map);
                    break;
            }
        } else if (resultCode == Payment.RESULT_SUCCESS) {
            map.put("pay_status", "SUCCESS");
            map.put("pay_msg", "支付成功");
            result(map);
        } else if (resultCode == Payment.RESULT_ALREADY_BOUGHT) {
            map.put("pay_status", "ERROR");
            map.put("pay_msg", "已经购买，无需重复购买");
            result(map);
        } else if (resultCode == Payment.RESULT_CANCEL) {
            map.put("pay_status", "CANCEL");
            map.put("pay_msg", "支付取消");
            result(map);
        } else if (resultCode == Payment.RESULT_FAILURE) {
            map.put("pay_status", "ERROR");
            map.put("pay_msg", "支付失败");
            result(map);
        }
    }

    /**
     * Replies at most once per stored Result, because the field is nulled after success. A later
     * payment callback or a second error path in the same call is therefore ignored rather than
     * replying twice, which a Flutter method channel result rejects.
     */
    private void result(Map<String, Object> map) {
        if (result == null) return;
        result.success(map);
        result = null;
    }
}
