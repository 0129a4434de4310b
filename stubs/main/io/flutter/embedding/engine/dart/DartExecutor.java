// Stand-in for Flutter's DartExecutor. No Dart runs here: whoever plays the Dart side delivers
// calls with dispatch(), and every message the Java side sends toward Dart goes to the listener.
package io.flutter.embedding.engine.dart;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    /** Receives what the Java side sends toward Dart. */
    public interface Listener {
        void onMessage(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private volatile Listener listener;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Delivers a call from Dart; a channel without a handler answers not implemented. */
    public void dispatch(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call) {
        Listener l = listener;
        if (l != null) {
            l.onMessage(channel, call);
        }
    }
}
