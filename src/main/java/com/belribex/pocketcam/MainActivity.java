/*
 * Flutter host activity that registers the generated plugins and then passes build settings to
 * FlutterDevPlugin; it finishes at once when started as a redundant launch on top of a running
 * task.
 */
package com.belribex.pocketcam;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.belribex.flutter_dev.FlutterDevPlugin;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterFragmentActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // finish comes after super.onCreate, so this new instance is dropped and the task's existing
    // activity stays in front.
    if (isDuplicatedLaunch()) {
      finish();
    }
  }

  @Override
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    GeneratedPluginRegistrant.registerWith(flutterEngine);
    initConfig();
  }

  private void initConfig() {
    // DEV is a string parsed to an int here; a non-numeric value would throw NumberFormatException
    // during engine setup.
    FlutterDevPlugin.setDevConfig(Integer.valueOf(BuildConfig.DEV));
    FlutterDevPlugin.setBuildRevision(BuildConfig.VERSION_REVISION);
  }

  // A launch on top of an existing task that only re-enters the app
  private boolean isDuplicatedLaunch() {
    // A task root is never treated as a duplicate.
    if (!isTaskRoot()) {
      if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
          && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
        return true;
      }
      return (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
    }
    return false;
  }
}
