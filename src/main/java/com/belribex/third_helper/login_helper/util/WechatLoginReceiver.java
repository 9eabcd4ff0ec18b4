/*
 * Carries a WeChat login result inside the app as a local broadcast. sendWxLoginBroadcast packs
 * the code and error code into an intent on WECHAT_LOGIN_ACTION. A registered receiver unpacks
 * them and passes them to its Callback, which LoginHelper implements.
 */
package com.belribex.third_helper.login_helper.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class WechatLoginReceiver extends BroadcastReceiver {

    public static final String WECHAT_LOGIN_ACTION = "wechat_login_action";

    public static final String WECHAT_CODE_DATA = "wechat_code_data";
    public static final String WECHAT_ERROR_CODE = "wechat_error_code";

    public static void sendWxLoginBroadcast(Context context, String code, String errorCode){
        Intent intent = new Intent(WECHAT_LOGIN_ACTION);
        intent.putExtra(WECHAT_CODE_DATA, code);
        intent.putExtra(WECHAT_ERROR_CODE, errorCode);

        // LocalBroadcastManager delivers only to receivers registered in this process, through the
        // same manager.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The filter also lists the default category. The sent intent adds no categories, and an
     * intent with no categories still matches, so it is delivered.
     */
    public static void registerWxLoginBroadcast(Context context, BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WechatLoginReceiver.WECHAT_LOGIN_ACTION);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
    }

    public static void unRegisterBroadcast(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private Callback mCallback;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // Extras are read before the action check. Either may be null and is passed on as it is,
        // leaving the empty-code decision to the callback.
        String code = intent.getStringExtra(WECHAT_CODE_DATA);
        String errorCode = intent.getStringExtra(WECHAT_ERROR_CODE);

        if (WECHAT_LOGIN_ACTION.equals(intent.getAction())) {
            //处理
            if (mCallback != null) {
                mCallback.onWechatLogin(code, errorCode);
            }
        }

    }
    /**
     * Until a callback is set, received broadcasts are dropped.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public interface Callback {
        void onWechatLogin(String code, String errorCode);
    }

}
