// Stand-in for the Weibo SDK 4.x's WbShareHandler (not served): starts Weibo's share screen for a
// result, and reads Weibo's answer ("_weibo_resp_errcode": 0 success, 1 cancel, else failure).
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    public static final String WEIBO_SHARE_ACTIVITY = "com.sina.weibo.composerinde.ComposerDispatchActivity";
    public static final int REQUEST_SHARE = 765;
    public static final String EXTRA_ERR_CODE = "_weibo_resp_errcode";

    private final Activity activity;
    private boolean registered;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean registerApp() {
        registered = WbSdk.getAuthInfo() != null;
        return registered;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        if (!registered || !WbSdk.isWbInstall(activity)) {
            return;
        }
        Intent intent = new Intent().setClassName(WbSdk.WEIBO_PACKAGE, WEIBO_SHARE_ACTIVITY)
                .putExtra("_weibo_appKey", WbSdk.getAuthInfo().getAppKey());
        if (message.imageObject != null) {
            intent.putExtra("_weibo_message_image_path", message.imageObject.imagePath);
        }
        activity.startActivityForResult(intent, REQUEST_SHARE);
    }

    public void doResultIntent(Intent data, WbShareCallback callback) {
        if (data == null || !data.hasExtra(EXTRA_ERR_CODE)) {
            return;
        }
        switch (data.getIntExtra(EXTRA_ERR_CODE, -1)) {
            case 0:
                callback.onWbShareSuccess();
                break;
            case 1:
                callback.onWbShareCancel();
                break;
            default:
                callback.onWbShareFail();
                break;
        }
    }
}
