/*
 * Lets native host code publish a dev config integer and a build revision string that Dart reads
 * back over a method channel. Both registration paths attach a fresh handler, and because the
 * values are static they must be set through the static setters; until then Dart receives 0 and
 * null.
 */
package com.belribex.flutter_dev;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Exposes two process-wide values to Dart over the "com.belribex/flutter_dev" channel; they are
 * static, so every handler instance answers with the same values.
 */
public class FlutterDevPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {


  /**
   * Stays 0 until setDevConfig runs, so getDevConfig answers 0 before then.
   */
  private static int dev;
  /**
   * Null until setBuildRevision runs, which Dart receives as null.
   */
  private static String buildRevision;


  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
    // Each engine attachment creates its own handler instance, but all instances read the same
    // static fields.
    new MethodChannel(binding.getFlutterEngine().getDartExecutor(), "com.belribex/flutter_dev")
            .setMethodCallHandler(new FlutterDevPlugin());
  }

  public static void registerWith(PluginRegistry.Registrar registrar) {
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "com.belribex/flutter_dev");
    channel.setMethodCallHandler(new FlutterDevPlugin());
  }

  public static void setDevConfig(int devConfig){
    dev = devConfig;
  }

  public static void setBuildRevision(String revision){buildRevision = revision;}

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("getDevConfig")) {
      result.success(dev);
    }else if (call.method.equals("getBuildRevision")){
      result.success(buildRevision);
    } else {
      // Any other method name is reported as not implemented, which Dart surfaces as a
      // MissingPluginException.
      result.notImplemented();
    }
  }


  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {

  }
}
