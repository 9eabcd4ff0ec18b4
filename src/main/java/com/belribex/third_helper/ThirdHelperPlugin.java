/*
 * Bundles the login, pay and share plugins behind one entry point. The legacy registrar path
 * registers each of them directly. The embedding path instead adds all three instances to the
 * engine's plugin registry and removes them by class on detach.
 */
package com.belribex.third_helper;

import androidx.annotation.NonNull;

import com.belribex.third_helper.login_helper.LoginHelperPlugin;
import com.belribex.third_helper.pay_flutter.PayFlutterPlugin;
import com.belribex.third_helper.share.ShareHelperPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashSet;
import java.util.Set;

public class ThirdHelperPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  /**
   * Filled only on first attach, so a later reattach reuses the same three instances.
   */
  private Set<FlutterPlugin> flutterPluginSet = new HashSet<>();

  @SuppressWarnings("deprecation")
  public static void registerWith(PluginRegistry.Registrar registrar) {
    LoginHelperPlugin.registerWith(registrar);
    PayFlutterPlugin.registerWith(registrar);
    ShareHelperPlugin.registerWith(registrar);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    // No channel is set up for this class, so this handler only ever answers notImplemented.
    result.notImplemented();
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    if (flutterPluginSet.isEmpty()){
      flutterPluginSet.add(new LoginHelperPlugin());
      flutterPluginSet.add(new PayFlutterPlugin());
      flutterPluginSet.add(new ShareHelperPlugin());
    }
    flutterPluginBinding.getFlutterEngine().getPlugins().add(flutterPluginSet);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
    for (FlutterPlugin plugin : flutterPluginSet) {
      binding.getFlutterEngine().getPlugins().remove(plugin.getClass());
    }
  }
}
