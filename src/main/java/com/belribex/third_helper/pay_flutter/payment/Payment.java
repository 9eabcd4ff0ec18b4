/*
 * Routes pay(activity, type, order) to one of three SDK paths and funnels each outcome through
 * notifyResult, which calls every registered callback with the type, one of the RESULT_ codes and
 * a message. Alipay runs on a worker thread and posts back, QQ answers through an SDK listener
 * that posts back, and WeChat answers later through WXPayEntryActivity calling onWechatPayResult.
 * The callbacks sit in a static map, so all instances share them and each stays until its activity
 * is unregistered. Early failures such as a missing app or a malformed order are reported on the
 * calling thread.
 */
package com.belribex.third_helper.pay_flutter.payment;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.belribex.third_helper.R;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.pay.PayApi;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pays an order through Alipay, the QQ wallet or WeChat, and reports the result to the registered
 * callbacks on the UI thread.
 */
public class Payment {
    public static final int TYPE_ALIPAY = 1;
    public static final int TYPE_QQ = 2;
    public static final int TYPE_WECHAT = 3;

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 1;
    public static final int RESULT_CANCEL = 2;
    public static final int RESULT_NOT_INSTALLED = 3;
    public static final int RESULT_ALREADY_BOUGHT = 4;

    /** WeChat answers in WXPayEntryActivity, so the callbacks are kept for the whole app. */
    private static final Map<Activity, Callback> sCallbacks = new LinkedHashMap<>();

    public interface Callback {
        void onPaymentResult(int type, int resultCode, String errorMsg);
    }

    /**
     * Keyed by activity in insertion order; registering the same activity again replaces its
     * callback but keeps its place, and callbacks are called in registration order.
     */
    public void register(Activity activity, Callback callback) {
        sCallbacks.put(activity, callback);
    }

    public void unregister(Activity activity) {
        sCallbacks.remove(activity);
    }

    public void pay(Activity activity, int type, String order) {
        switch (type) {
            case TYPE_ALIPAY:
                payWithAlipay(activity, order);
                break;
            case TYPE_QQ:
                payWithQQ(activity, order);
                break;
            case TYPE_WECHAT:
                payWithWechat(activity, order);
                break;
            default:
                // An unknown type is reported as a failure under that same type code,
                // synchronously.
                notifyResult(type, RESULT_FAILURE, "unknown payment type " + type);
                break;
        }
    }

    /** WeChat's answer, from WXPayEntryActivity. */
    public static void onWechatPayResult(int errCode, String errStr) {
        // ERR_OK maps to success, ERR_USER_CANCEL to cancel and every other code to failure;
        // errStr passes on unchanged as the message.
        int resultCode = errCode == BaseResp.ErrCode.ERR_OK ? RESULT_SUCCESS
                : errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? RESULT_CANCEL : RESULT_FAILURE;
        notifyResult(TYPE_WECHAT, resultCode, errStr);
    }

    private static void notifyResult(int type, int resultCode, String errorMsg) {
        // Iterates over a copy, so a callback may register or unregister while being called
        // without breaking the loop.
        for (Callback callback : new ArrayList<>(sCallbacks.values())) {
            callback.onPaymentResult(type, resultCode, errorMsg);
        }
    }

    /** Alipay's SDK blocks until the user is done, so it runs off the UI thread. */
    private void payWithAlipay(final Activity activity, final String order) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> answer = new PayTask(activity).payV2(order, true);
                String status = answer.get("resultStatus");
                // Status "9000" maps to success, "6001" to cancel, and any other status, including
                // a missing one, to failure; the memo becomes the message.
                final int resultCode = "9000".equals(status) ? RESULT_SUCCESS
                        : "6001".equals(status) ? RESULT_CANCEL : RESULT_FAILURE;
                final String memo = answer.get("memo");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyResult(TYPE_ALIPAY, resultCode, memo);
                    }
                });
            }
        }).start();
    }

    /** The order is a JSON object of the QQ wallet's pay fields. */
    private void payWithQQ(final Activity activity, String order) {
        String appId = activity.getString(R.string.qq_app_id);
        IOpenApi openApi = OpenApiFactory.getInstance(activity, appId);
        // Without the QQ app no request is made and the result is reported straight away.
        if (!openApi.isMobileQQInstalled()) {
            notifyResult(TYPE_QQ, RESULT_NOT_INSTALLED, "QQ is not installed");
            return;
        }
        PayApi api = new PayApi();
        try {
            // appId falls back to the one in resources, but the callback scheme is always built
            // from the resource id, as "qwallet" followed by that id. A missing tokenId, nonce,
            // timeStamp, bargainorId or sig throws and ends as a failure; serialNumber and pubAcc
            // default to empty text and sigType to HMAC-SHA1.
            JSONObject json = new JSONObject(order);
            api.appId = json.optString("appId", appId);
            api.serialNumber = json.optString("serialNumber");
            api.callbackScheme = "qwallet" + appId;
            api.tokenId = json.getString("tokenId");
            api.pubAcc = json.optString("pubAcc");
            api.nonce = json.getString("nonce");
            api.timeStamp = json.getLong("timeStamp");
            api.bargainorId = json.getString("bargainorId");
            api.sig = json.getString("sig");
            api.sigType = json.optString("sigType", "HMAC-SHA1");
        } catch (JSONException e) {
            notifyResult(TYPE_QQ, RESULT_FAILURE, "bad order: " + e.getMessage());
            return;
        }
        // The SDK's answer is posted to the UI thread; success is checked before cancel, and
        // anything else is a failure with the SDK's message.
        openApi.execApi(api, response -> activity.runOnUiThread(() -> notifyResult(TYPE_QQ,
                response.isSuccess() ? RESULT_SUCCESS : response.isCancel() ? RESULT_CANCEL : RESULT_FAILURE,
                response.retMsg)));
    }

    /** The order is a JSON object of WeChat's pay request fields; the answer comes later. */
    private void payWithWechat(Activity activity, String order) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, activity.getString(R.string.wx_app_id), true);
        if (!api.isWXAppInstalled()) {
            notifyResult(TYPE_WECHAT, RESULT_NOT_INSTALLED, "WeChat is not installed");
            return;
        }
        api.registerApp(activity.getString(R.string.wx_app_id));
        PayReq req = new PayReq();
        try {
            // appid, partnerid, prepayid, noncestr, timestamp and sign are required; only package
            // has a default, "Sign=WXPay".
            JSONObject json = new JSONObject(order);
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.packageValue = json.optString("package", "Sign=WXPay");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.sign = json.getString("sign");
        } catch (JSONException e) {
            notifyResult(TYPE_WECHAT, RESULT_FAILURE, "bad order: " + e.getMessage());
            return;
        }
        // A refused request is reported at once; an accepted one reports nothing here and its
        // result arrives through WXPayEntryActivity.
        if (!api.sendReq(req)) {
            notifyResult(TYPE_WECHAT, RESULT_FAILURE, "WeChat refused the pay request");
        }
    }
}
