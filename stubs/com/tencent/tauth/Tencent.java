// Stand-in for the QQ open SDK's Tencent (a sign-in and share service; not served). Login and
// shares start QQ's screen for a result when QQ is installed, and report an error when it is not.
// QQ's answer comes back as an activity result: RESULT_CANCELED is a cancel, a "key_error_code"
// extra other than 0 an error (with "key_error_msg"), else "key_response" holds the JSON answer.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String QQ_AGENT_ACTIVITY = "com.tencent.open.agent.AgentActivity";
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;

    private static final Map<String, Tencent> sInstances = new HashMap<>();
    private static Tencent sLoggingIn;

    private final String appId;
    private String accessToken;
    private String openId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static synchronized Tencent createInstance(String appId, Context context) {
        Tencent tencent = sInstances.get(appId);
        if (tencent == null) {
            tencent = new Tencent(appId);
            sInstances.put(appId, tencent);
        }
        return tencent;
    }

    /**
     * Only checks that login stored a token and openid; the QQ open SDK also checks the token's
     * expiry, which this stub never keeps.
     */
    public boolean isSessionValid() {
        return accessToken != null && openId != null;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Bundle params = new Bundle();
        params.putString("scope", scope);
        if (startQQ(activity, "action_login", params, REQUEST_LOGIN, listener)) {
            sLoggingIn = this;
            return 0;
        }
        // Without QQ this stub reports an error and returns -1, where the QQ open SDK can fall
        // back to a web login.
        return -1;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        startQQ(activity, "action_share_qq", params, REQUEST_QQ_SHARE, listener);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        startQQ(activity, "action_share_qzone", params, REQUEST_QZONE_SHARE, listener);
    }

    private boolean startQQ(Activity activity, String action, Bundle params, int requestCode, IUiListener listener) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(new UiError(-1, "QQ is not installed", null));
            return false;
        }
        Intent intent = new Intent().setClassName(QQ_PACKAGE, QQ_AGENT_ACTIVITY)
                .putExtra("key_action", action)
                .putExtra("key_app_id", appId)
                .putExtra("key_params", params);
        activity.startActivityForResult(intent, requestCode);
        return true;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            listener.onCancel();
            return true;
        }
        int errorCode = data.getIntExtra("key_error_code", 0);
        if (errorCode != 0) {
            listener.onError(new UiError(errorCode, data.getStringExtra("key_error_msg"), data.getStringExtra("key_error_detail")));
            return true;
        }
        JSONObject response;
        try {
            String text = data.getStringExtra("key_response");
            response = new JSONObject(text == null ? "{}" : text);
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "bad response", e.getMessage()));
            return true;
        }
        if (requestCode == REQUEST_LOGIN && sLoggingIn != null) {
            sLoggingIn.accessToken = response.optString("access_token", null);
            sLoggingIn.openId = response.optString("openid", null);
            sLoggingIn = null;
        }
        listener.onComplete(response);
        return true;
    }
}
