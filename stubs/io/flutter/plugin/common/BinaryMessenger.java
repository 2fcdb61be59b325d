// Stand-in for Flutter's BinaryMessenger: keeps each channel's handler by name, lets the Dart
// side (the start, the tests) send a call with its Result, and records what the app invokes on
// the Dart side. No bytes are encoded: calls pass as MethodCall objects.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Flutter's BinaryMessenger is an interface; here it is a class whose send runs the handler at
 * once, on the calling thread.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /** The calls that the app invoked on the Dart side, in order. */
    public final List<MethodCall> invoked = new ArrayList<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** A call from the Dart side; a channel without a handler answers not implemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) result.notImplemented();
        else handler.onMethodCall(call, result);
    }
}
