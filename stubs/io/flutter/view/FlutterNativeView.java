// Stand-in for Flutter's FlutterNativeView (the Flutter embedding is a host program).
package io.flutter.view;

public class FlutterNativeView {
}
