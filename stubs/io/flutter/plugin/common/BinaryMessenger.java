// Stand-in for the Flutter engine's messenger between native code and Dart, which needs native code.
package io.flutter.plugin.common;

/**
 * Flutter's sends ByteBuffer messages instead.
 */
public interface BinaryMessenger {

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeMethod(String channel, MethodCall call);
}
