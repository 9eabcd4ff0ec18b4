// Stand-in for Flutter's FlutterApplication (the Flutter embedding is a host program).
package io.flutter.app;

import android.app.Application;

/**
 * Unlike Flutter's class, this one starts no Flutter loader in onCreate.
 */
public class FlutterApplication extends Application {
}
