/*
 * Application class that only defers to FlutterApplication's startup.
 */
package com.belribex.pocketcam;

import io.flutter.app.FlutterApplication;

public class PocketCamApplication extends FlutterApplication {
  @Override
  public void onCreate() {
    super.onCreate();
  }
}
