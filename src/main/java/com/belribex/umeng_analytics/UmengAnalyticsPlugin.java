/*
 * Routes Dart method calls on the "com.belribex/umeng_analytics" channel to the static Umeng
 * UMConfigure and MobclickAgent APIs. Attaching to the engine stores the application context and
 * registers this object as the channel handler, and detaching clears both. Every SDK call passes
 * that stored context, so the calls only have a context between attach and detach. The handlers
 * enforce no order between preInit, init and the page, event and profile calls. Each named case
 * forwards its arguments and replies with null.
 */
package com.belribex.umeng_analytics;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.Map;

/**
 * Flutter plugin bridging the "com.belribex/umeng_analytics" channel to the Umeng analytics SDK;
 * every call uses the application context captured on attach.
 */
public class UmengAnalyticsPlugin implements FlutterPlugin, MethodCallHandler {

    /**
     * Set on attach and cleared on detach; every SDK call below reads it.
     */
    private Context applicationContext;
    private MethodChannel methodChannel;

    /**
     * Used by the binding-based attach; it keeps the channel so that detach can unregister the
     * handler.
     */
    private void onAttachedToEngine(Context applicationContext, BinaryMessenger messenger) {
        this.applicationContext = applicationContext;
        this.methodChannel = new MethodChannel(messenger, "com.belribex/umeng_analytics");
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // The Dart executor serves as the BinaryMessenger for the channel.
        onAttachedToEngine(binding.getApplicationContext(), binding.getFlutterEngine().getDartExecutor());
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        applicationContext = null;
        // Unregistering before dropping the reference stops the messenger from routing further
        // calls to this instance.
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // Unknown method names get notImplemented, which reaches Dart as a MissingPluginException.
        switch (call.method) {
            case "preInit": {
                final String appKey = call.argument("appKey");
                final String channel = call.argument("channel");
                preInit(appKey, channel);
                result.success(null);
                break;
            }
            case "init": {
                final String appKey = call.argument("appKey");
                final String channel = call.argument("channel");
                final Boolean logEnable = call.argument("logEnable");
                // A missing logEnable argument arrives as null and is treated as false, so
                // unboxing cannot throw here.
                init(appKey, channel, logEnable == null ? false : logEnable);
                result.success(null);
                break;
            }
            case "beginPageView":
                beginPageView(call, result);
                break;
            case "endPageView":
                endPageView(call, result);
                break;
            case "eventCounts":
                eventCounts(call, result);
                break;
            case "eventObject":
                eventObject(call, result);
                break;
            case "onProfileSignIn":
                onProfileSignIn(call, result);
                break;
            case "onProfileSignOff":
                onProfileSignOff(call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private void preInit(String appKey, String channel) {
        UMConfigure.preInit(applicationContext, appKey, channel);
    }

    private void init(String appKey, String channel, boolean logEnable) {
        // The log flag is applied before init runs, and automatic page collection is switched on
        // only after init.
        UMConfigure.setLogEnabled(logEnable);
        UMConfigure.init(applicationContext, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

    /**
     * Marks the page start and the session resume together, so one Dart call covers both;
     * endPageView undoes both in the same pairing.
     */
    private void beginPageView(MethodCall call, Result result) {
        final String name = call.argument("name");
        MobclickAgent.onPageStart(name);
        MobclickAgent.onResume(applicationContext);
        result.success(null);
    }

    private void endPageView(MethodCall call, Result result) {
        // The page name is read from the "id" argument here, while beginPageView reads "name", so
        // Dart must send the matching key for each call.
        final String name = call.argument("id");
        MobclickAgent.onPageEnd(name);
        MobclickAgent.onPause(applicationContext);
        result.success(null);
    }

    // Picks the onEvent overload by which of map / label is supplied
    public void eventCounts(MethodCall call, Result result) {
        final String id = call.argument("eventId");
        final Map map = call.argument("map");
        final String label = call.argument("label");
        // Example: {eventId: "buy", map: {...}, label: "x"} takes the map branch and ignores the
        // label, while a call with only eventId uses the single-id overload.
        if (map != null) {
            MobclickAgent.onEvent(applicationContext, id, map);
        } else if (label == null) {
            MobclickAgent.onEvent(applicationContext, id);
        } else {
            MobclickAgent.onEvent(applicationContext, id, label);
        }
        result.success(null);
    }

    private void eventObject(MethodCall call, Result result) {
        final String id = call.argument("eventId");
        final Map object = call.argument("object");
        // The map goes to the SDK as the Dart codec produced it, with no conversion of its values.
        MobclickAgent.onEventObject(applicationContext, id, object);
        result.success(null);
    }

    private void onProfileSignIn(MethodCall call, Result result) {
        final String userId = call.argument("userId");
        MobclickAgent.onProfileSignIn(userId);
        result.success(null);
    }

    private void onProfileSignOff(MethodCall call, Result result) {
        MobclickAgent.onProfileSignOff();
        result.success(null);
    }

}
