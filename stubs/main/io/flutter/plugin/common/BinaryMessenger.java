// Stand-in for Flutter's BinaryMessenger. Without Dart there is no codec: method calls pass as
// MethodCall objects.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}
