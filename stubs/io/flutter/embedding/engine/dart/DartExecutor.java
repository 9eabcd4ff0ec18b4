// Stand-in for Flutter's DartExecutor (the Flutter embedding is a host program): the engine's
// messenger. It keeps one platform handler per channel name; the Dart side (the start's console or
// a test) calls channels through call(), and receives the platform's invokeMethod calls. As in
// Flutter, the platform answers a call on the main thread only.
package io.flutter.embedding.engine.dart;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** The Dart side: answers (or not) the calls that the platform sends it. */
    public interface DartSide {
        void onPlatformCall(String channel, MethodCall call, MethodChannel.Result result);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartSide dartSide;

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void sendToDart(String channel, MethodCall call, MethodChannel.Result result) {
        if (dartSide != null) {
            dartSide.onPlatformCall(channel, call, result);
        } else if (result != null) {
            result.notImplemented();
        }
    }

    /**
     * A call from the Dart side; like Flutter, an exception in the handler answers an error, and
     * an answer from a thread other than the main thread throws.
     */
    public void call(String channel, String method, Object arguments, MethodChannel.Result answer) {
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                onMainThread();
                answer.success(value);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                onMainThread();
                answer.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
                onMainThread();
                answer.notImplemented();
            }
        };
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            // Flutter sends the exception's message and stack trace here; this stub sends its
            // toString and no details.
            result.error("error", String.valueOf(e), null);
        }
    }

    private static void onMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Methods marked with @UiThread must be executed on the main thread. Current thread: "
                    + Thread.currentThread().getName());
        }
    }
}
