/*
 * Serves three channel calls, load, play and release, on one SoundPool that is built on first need
 * and released on demand or when the engine detaches. After a release the next load or play builds
 * a fresh pool, so sound ids from the earlier pool no longer refer to anything in it.
 */
package com.belribex.flutter_commons.plugins;

import android.media.AudioAttributes;
import android.media.SoundPool;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Plays short sounds through a SoundPool on "com.belribex.commons/sound_pool".
 */
public class SoundPoolPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private MethodChannel methodChannel;
    /**
     * Null until the first load or play, and null again after release.
     */
    private SoundPool soundPool;

    public static void registerWith(PluginRegistry.Registrar registrar) {
        new SoundPoolPlugin().onAttachedToEngine(registrar.messenger());
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        onAttachedToEngine(binding.getFlutterEngine().getDartExecutor());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        release();
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
    }

    private void onAttachedToEngine(BinaryMessenger messenger) {
        methodChannel = new MethodChannel(messenger, "com.belribex.commons/sound_pool");
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "load":
                String path = call.argument("path");
                // The returned sound id is what the Dart side later passes back as soundId in
                // play.
                result.success(getSoundPool().load(path, 1));
                break;
            case "play":
                // A missing soundId answers 0 without touching the pool; otherwise the sound plays
                // once at full volume on both channels, priority 1, no loop and normal rate.
                Integer soundId = call.argument("soundId");
                // SoundPool answers 0 for a sound it can't play.
                result.success(soundId == null ? 0 : getSoundPool().play(soundId, 1f, 1f, 1, 0, 1f));
                break;
            case "release":
                release();
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private SoundPool getSoundPool() {
        if (soundPool == null) {
            // At most four sounds play at once; the game usage and sonification content type tell
            // the system these are short effects.
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(4)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
        }
        return soundPool;
    }

    private void release() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }
}
