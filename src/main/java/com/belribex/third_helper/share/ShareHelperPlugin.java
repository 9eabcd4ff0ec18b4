/*
 * Bridges the Dart method channel com.belribex/share_helper to ShareHelper. The activity lifecycle
 * callbacks build the ShareHelper singleton on attach and clear it on detach, including around
 * configuration changes. onMethodCall answers checkInstall at once. For share, it keeps the
 * channel Result and the platform code in fields, so that a later ShareCallBack reply, or an
 * activity result forwarded to ShareHelper, can complete the call.
 */
package com.belribex.third_helper.share;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ShareHelperPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {

    private MethodChannel methodChannel;

    /**
     * 插件名称
     */
    private static final String PLUGIN_NAME = "com.belribex/share_helper";

    private Activity activity;

    private ActivityPluginBinding activityPluginBinding;

    /**
     * The pending reply for the latest call. result() sends it once and then clears it.
     */
    private MethodChannel.Result result;

    /**
     * 旧版插件注册方式
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        // Old embedding path: the registrar supplies the activity directly, and the plugin listens
        // for activity results. The ShareHelper singleton is built on first use in onMethodCall.
        ShareHelperPlugin plugin = new ShareHelperPlugin();
        plugin.onAttachedToEngine(registrar.activity(), registrar.messenger());
        registrar.addActivityResultListener(plugin);
    }


    /**
     * 新版插件注册方式
     */
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // The activity is not known at engine attach, so it stays null until onAttachedToActivity
        // runs.
        onAttachedToEngine(null, binding.getFlutterEngine().getDartExecutor());
    }


    private void onAttachedToEngine(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        methodChannel = new MethodChannel(messenger, PLUGIN_NAME);
        methodChannel.setMethodCallHandler(this);
    }

    /**
     * 绑定Activity并初始化分享帮助类
     */
    @Override
    public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        this.activityPluginBinding = activityPluginBinding;
        this.activity = activityPluginBinding.getActivity();
        this.activityPluginBinding.addActivityResultListener(this);
        // Builds the singleton around this activity; if an instance already exists, it is kept
        // unchanged.
        ShareHelper.getInstance(activity);
    }

    @Override
    public void onDetachedFromActivity() {
        this.activityPluginBinding.removeActivityResultListener(this);
        this.activity = null;
        this.activityPluginBinding = null;
        // Clearing unregisters the WeChat receiver. A configuration change detaches and then
        // reattaches, so a new helper is built for the new activity.
        ShareHelper.clear();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {}

    /**
     * dart侧调用的消息入口
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        // Stored so that the share callbacks can answer through result().
        this.result = result;
        Map<String, Object> resultMap = new HashMap<>();
        String method = call.method;
        switch (method) {
            case "checkInstall":
                // A missing platform becomes -1, which checkInstallApp answers with false. The
                // reply is the string "true" or "false" under the key "result".
                platform = call.argument("platform");
                if (platform == null) {
                    platform = -1;
                }
                resultMap.put("result", ShareHelper.getInstance(this.activity).checkInstallApp(activity, platform) ? "true" : "false");
                result.success(resultMap);
                break;
            case "share":
                platform = call.argument("platform");
                if (platform == null) {
                    platform = -1;
                }
                // A type of -1 matches no ShareType branch, so the QQ and WeChat paths send
                // nothing.
                Integer type = call.argument("type");
                if (type == null) {
                    type = -1;
                }
                Map<String, String> params = call.argument("params");
                // Nothing to share is answered as an error.
                if (params == null) {
                    resultMap.put("ShareCallBack", "error");
                    result(resultMap);
                    return;
                }
                // Missing keys are filled with empty strings, so the per-platform methods get
                // non-null values from get.
                if (!params.containsKey(ShareHelper.SHARE_KEY_CONTENT)) {
                    params.put(ShareHelper.SHARE_KEY_CONTENT, "");
                }
                if (!params.containsKey(ShareHelper.SHARE_KEY_APP_NAME)) {
                    params.put(ShareHelper.SHARE_KEY_APP_NAME, "");
                }
                if (!params.containsKey(ShareHelper.SHARE_KEY_LOGO_PATH)) {
                    params.put(ShareHelper.SHARE_KEY_LOGO_PATH, "");
                }
                if (!params.containsKey(ShareHelper.SHARE_KEY_TITLE)) {
                    params.put(ShareHelper.SHARE_KEY_TITLE, "");
                }
                if (!params.containsKey(ShareHelper.SHARE_KEY_DESCRIPTION)) {
                    params.put(ShareHelper.SHARE_KEY_DESCRIPTION, "");
                }
                // Each outcome is written under "ShareCallBack" in the same map and sent through
                // result().
                ShareHelper.getInstance(activity).share(activity,
                        platform,
                        type,
                        params,
                        new ShareCallBack() {
                            @Override
                            public void onSuccess() {
                                resultMap.put("ShareCallBack", "success");
                                ShareHelperPlugin.this.result(resultMap);
                            }

                            @Override
                            public void onCancel() {
                                resultMap.put("ShareCallBack", "cancel");
                                ShareHelperPlugin.this.result(resultMap);
                            }

                            @Override
                            public void onError(String message, String id) {
                                resultMap.put("ShareCallBack", "error");
                                ShareHelperPlugin.this.result(resultMap);
                            }
                        });
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Platform of the last checkInstall or share call. onActivityResult uses it to choose which
     * SDK decodes the result.
     */
    Integer platform;

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false in every case, so the activity result is never reported as handled.
        if (platform == null || platform == -1) {
            return false;
        }
        ShareHelper.getInstance(activity).onActivityResult(platform, requestCode, resultCode, data);
        return false;
    }

    /**
     * Replies at most once per stored Result; a second callback finds it null and is dropped.
     */
    private void result(Map<String, Object> resultMap) {
        if (result == null) {
            return;
        }
        result.success(resultMap);
        result = null;
    }
}
