// Stand-in for Flutter's BinaryMessenger (the Flutter embedding is a host program). Messages are
// method calls rather than encoded bytes: one handler per channel name on the platform side, and
// calls to the Dart side by channel name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void sendToDart(String channel, MethodCall call, MethodChannel.Result result);
}
