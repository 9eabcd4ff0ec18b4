/*
 * Serves the Dart channel "com.belribex/login_helper", running WeChat and QQ login through
 * LoginHelper and replying with a map: loginResult holds success, error or cancel, and
 * loginMessage is added when there is one. The activity comes from the legacy registrar or from
 * the activity binding, and activity results are forwarded to LoginHelper. Order matters:
 * attaching to the engine sets up the channel with no activity, and only attaching to the activity
 * supplies one and calls LoginHelper.getInstance with it. Detaching from the activity clears
 * LoginHelper.
 */
package com.belribex.third_helper.login_helper;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.belribex.third_helper.login_helper.util.LoginHelper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class LoginHelperPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
  private static final String PLUGIN_NAME = "com.belribex/login_helper";

  /**
   * Null between engine attach and activity attach, and again after detach; method calls in that
   * window pass null to LoginHelper.getInstance.
   */
  private Activity activity;
  private MethodChannel methodChannel;
  /**
   * Kept so the result listener can be removed on detach.
   */
  private ActivityPluginBinding activityPluginBinding;

  @SuppressWarnings("deprecation")
  public static void registerWith(PluginRegistry.Registrar registrar) {
    final LoginHelperPlugin plugin = new LoginHelperPlugin();
    plugin.onAttachedToEngine(registrar.activity(), registrar.messenger());
    registrar.addActivityResultListener(plugin);
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    // The embedding path has no activity yet; onAttachedToActivity fills it in.
    onAttachedToEngine(null, flutterPluginBinding.getFlutterEngine().getDartExecutor());
  }

  private void onAttachedToEngine(Activity activity, BinaryMessenger messenger) {
    this.activity = activity;
    methodChannel = new MethodChannel(messenger, PLUGIN_NAME);
    methodChannel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
    // The handler is unset before the channel reference is dropped, so later messages on this
    // channel reach nothing.
    methodChannel.setMethodCallHandler(null);
    methodChannel = null;
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
    this.activityPluginBinding = activityPluginBinding;
    activity = activityPluginBinding.getActivity();
    this.activityPluginBinding.addActivityResultListener(this);
    // Called for its side effect with the new activity; the returned instance is not used.
    LoginHelper.getInstance(activity);
  }

  @Override
  public void onDetachedFromActivity() {
    // clear pairs with the getInstance call in onAttachedToActivity; a config change runs both in
    // turn, so clear and then getInstance run again with the new activity.
    LoginHelper.clear();
    activityPluginBinding.removeActivityResultListener(this);
    activity = null;
    activityPluginBinding = null;
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity();
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    onAttachedToActivity(binding);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull final MethodChannel.Result result) {
    // A switch on a null String throws NullPointerException, so a missing method name is answered
    // first.
    if (call.method == null) {
      result.notImplemented();
      return;
    }
    // One map per call, filled by whichever callback fires; errors also go through success with
    // loginResult "error", so Dart reads the map instead of catching an exception.
    final Map resultMap = new HashMap();
    switch (call.method) {
      case "loginWechat":
        LoginHelper.getInstance(activity).wechatLogin(new LoginHelper.WechatLoginCallback() {
          @Override
          public void onLoginSuccess(String message) {
            resultMap.put("loginResult", "success");
            resultMap.put("loginMessage", message);
            result.success(resultMap);
          }

          @Override
          public void onLoginError(String message) {
            resultMap.put("loginResult", "error");
            resultMap.put("loginMessage", message);
            result.success(resultMap);
          }
        });
        break;
      case "loginQQ":
        LoginHelper.getInstance(activity).qqLogin(new LoginHelper.QQLoginCallback() {
          @Override
          public void onLoginSuccess(String accessToken, String openId) {
            resultMap.put("loginResult", "success");
            // QQ success nests accessToken and openId in a map under loginMessage, while cancel
            // sends no loginMessage at all.
            Map loginMessage = new HashMap();
            loginMessage.put("accessToken", accessToken);
            loginMessage.put("openId", openId);
            resultMap.put("loginMessage", loginMessage);
            result.success(resultMap);
          }

          @Override
          public void onLoginError(String message) {
            resultMap.put("loginResult", "error");
            resultMap.put("loginMessage", message);
            result.success(resultMap);
          }

          @Override
          public void onLoginCancel() {
            resultMap.put("loginResult", "cancel");
            result.success(resultMap);
          }
        });
        break;
      case "loginGoogle":
        break;
      default:
        result.notImplemented();
    }
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // Every result is forwarded whatever its request code; returning false lets other listeners
    // see it too.
    LoginHelper.getInstance(activity).onActivityResult(requestCode, resultCode, data);
    return false;
  }
}
