/*
 * Wraps QQ and WeChat sign-in behind one process-wide instance that reports each login's outcome
 * to a caller-supplied callback at most once. QQ login goes through the Tencent SDK, and its
 * listener QQCallback turns the response JSON into an access token and openid; results that come
 * back through the host activity must be forwarded via onActivityResult. WeChat login sends an
 * auth request through IWXAPI. The answer comes back as a local broadcast, which
 * WechatLoginReceiver hands to onWechatLogin. Each pending callback field is cleared after it
 * fires, so a later event with no new login call is dropped.
 */
package com.belribex.third_helper.login_helper.util;

import android.app.Activity;
import android.content.Intent;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.belribex.third_helper.R;

import org.json.JSONObject;

/**
 * Wechat
 *      LoginHelper.getInstance(this).wechatLogin(new LoginHelper.WechatLoginCallback() { //。。。。});
 *
 * QQ
 *       LoginHelper.getInstance(this).qqLogin(new LoginHelper.QQLoginCallback() { //。。。。});
 *      ///必须：：：
 *      onActivityResult(int requestCode, int resultCode, Intent data) {
 *          super.onActivityResult(requestCode, resultCode, data);
 *          LoginHelper.getInstance(this).onActivityResult(requestCode, resultCode, data });
 *
 */
public class LoginHelper implements WechatLoginReceiver.Callback {

    public static final int GOOGLE_LOGIN_RESULT = 10099;

    private static volatile LoginHelper mInstance;

    /**
     * Double-checked locking on the volatile field builds one instance. The activity passed on
     * later calls is ignored, so the helper keeps using whichever activity created it until
     * clear() runs.
     */
    public static LoginHelper getInstance(Activity activity) {
        if (mInstance == null) {
            synchronized (LoginHelper.class) {
                if (mInstance == null) {
                    mInstance = new LoginHelper(activity);
                }
            }
        }
        return mInstance;
    }

    /**
     * Unregisters the WeChat receiver and nulls the activity in the old instance, then drops it,
     * so the next getInstance call builds a new helper bound to the activity it is given.
     */
    public static void clear() {
        if (mInstance != null) {
            mInstance.onDestroy();
            mInstance = null;
        }
    }

    private Activity mActivity;

    private Tencent mTencent;
    private IWXAPI mApi;

    private WechatLoginReceiver mWechatLoginReceiver;

    /**
     * App ids come from string resources, and registerApp is called once here. The receiver is
     * registered with this helper as its callback, so WeChat results broadcast later reach
     * onWechatLogin.
     */
    private LoginHelper(Activity activity) {
        mActivity = activity;

        String wxAppId = mActivity.getResources().getString(R.string.wx_app_id);
        String qqAppId = mActivity.getResources().getString(R.string.qq_app_id);
        mQQCallback = new QQCallback();
        mTencent = Tencent.createInstance(qqAppId, mActivity);
        mApi = WXAPIFactory.createWXAPI(mActivity, wxAppId, true);
        mApi.registerApp(wxAppId);

        mWechatLoginReceiver = new WechatLoginReceiver();
        mWechatLoginReceiver.setCallback(this);
        WechatLoginReceiver.registerWxLoginBroadcast(mActivity, mWechatLoginReceiver);

    }

    private void onDestroy() {
        if (mWechatLoginReceiver != null) {
            WechatLoginReceiver.unRegisterBroadcast(mActivity, mWechatLoginReceiver);
        }
        mActivity = null;
    }

    private WechatLoginCallback mWechatLoginCallback;

    /**
     * Replaces any pending WeChat callback, so if two logins overlap only the latest caller hears
     * the result. The reply arrives later through the broadcast, not as a return value of sendReq.
     */
    public void wechatLogin(WechatLoginCallback callback) {
        mWechatLoginCallback = callback;

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "login";
        mApi.sendReq(req);
    }

    public interface WechatLoginCallback {
        void onLoginSuccess(String code);

        void onLoginError(String error);
    }

    private QQLoginCallback mQQLoginCallback;
    private QQCallback mQQCallback;

    /**
     * A login starts only when the SDK holds no valid session. Otherwise the callback gets
     * onLoginError("isSessionValid") at once and no SDK screen opens.
     */
    public void qqLogin(QQLoginCallback callback) {
        mQQLoginCallback = callback;
        if (!mTencent.isSessionValid()) {
            mTencent.login(mActivity, "get_user_info", mQQCallback);
        } else {
            qqLoginError("isSessionValid");
        }
    }

    private class QQCallback implements IUiListener {

        @Override
        public void onComplete(Object o) {
            JSONObject jsonObject = (JSONObject) o;
            // getString throws when access_token or openid is missing, and the empty catch falls
            // through to the json decode error report. The return keeps a success from also
            // reporting that error.
            try {
                String accessToken = jsonObject.getString("access_token");
                String openId = jsonObject.getString("openid");

                qqLoginSuccess(accessToken, openId);
                return;
            } catch (Exception e) {
            }
            qqLoginError("json decode error");
        }

        @Override
        public void onError(UiError uiError) {
            qqLoginError(uiError.errorMessage);
        }

        @Override
        public void onCancel() {
            qqLoginCancel();
        }
    }

    public interface QQLoginCallback {
        void onLoginSuccess(String token, String openid);

        void onLoginError(String error);

        void onLoginCancel();
    }

    /**
     * The QQ success, error and cancel helpers each fire the stored callback and then null it, so
     * a second SDK event for the same attempt finds no callback and is ignored.
     */
    private void qqLoginSuccess(String accessToken, String openId) {
        if (mQQLoginCallback != null) {
            mQQLoginCallback.onLoginSuccess(accessToken, openId);
            mQQLoginCallback = null;
        }
    }

    private void qqLoginError(String msg) {
        if (mQQLoginCallback != null) {
            mQQLoginCallback.onLoginError(msg);
            mQQLoginCallback = null;
        }
    }

    private void qqLoginCancel() {
        if (mQQLoginCallback != null) {
            mQQLoginCallback.onLoginCancel();
            mQQLoginCallback = null;
        }
    }

    /**
     * The WeChat success and error helpers follow the same fire-then-clear rule, so each
     * wechatLogin call gets one answer at most.
     */
    private void wechatLoginSuccess(String code) {
        if (mWechatLoginCallback != null) {
            mWechatLoginCallback.onLoginSuccess(code);
            mWechatLoginCallback = null;
        }
    }

    private void wechatLoginError(String msg) {
        if (mWechatLoginCallback != null) {
            mWechatLoginCallback.onLoginError(msg);
            mWechatLoginCallback = null;
        }
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 11101: request code of the QQ login activity
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, mQQCallback);
        }
    }

    /**
     * A null or empty code counts as failure, and the broadcast's error code is appended to the
     * message. For example, a null code with errorCode "-2" yields "codeData null, errorCode: -2".
     */
    public void onWechatLogin(String code, String errorCode) {
        if (code != null && !"".equals(code)) {
            wechatLoginSuccess(code);
        } else {
            wechatLoginError("codeData null, errorCode: " + errorCode);
        }
    }
}
