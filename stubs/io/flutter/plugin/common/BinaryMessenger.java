/*
 * Stand-in for Flutter's messenger between Dart and Android (the engine is not in this repo). Instead
 * of encoded bytes it carries the values themselves: callFromDart hands a call to the handler of its
 * channel, listen starts a channel's stream, and everything Android sends to Dart (replies,
 * invokeMethod calls, events) is kept in order in toDart for the Dart side to read.
 */
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BinaryMessenger {
    /** One thing Android sent to Dart: kind is success, error, notImplemented, invoke, event or endOfStream. */
    public static final class Message {
        public final String channel;
        public final String kind;
        public final String method;
        public final Object value;

        Message(String channel, String kind, String method, Object value) {
            this.channel = channel;
            this.kind = kind;
            this.method = method;
            this.value = value;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streams = new HashMap<>();
    public final List<Message> toDart = new ArrayList<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streams.remove(channel); else streams.put(channel, handler);
    }

    synchronized void toDart(String channel, String kind, String method, Object value) {
        toDart.add(new Message(channel, kind, method, value));
    }

    /** The Dart side calls method on channel; false when no handler is registered there. */
    public boolean callFromDart(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) return false;
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                toDart(channel, "success", method, result);
            }

            @Override
            public void error(String code, String message, Object details) {
                toDart(channel, "error", method, Arrays.asList(code, message, details));
            }

            @Override
            public void notImplemented() {
                toDart(channel, "notImplemented", method, null);
            }
        };
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            // As the engine does, an exception that leaves a handler is answered as an error.
            result.error("error", e.getMessage(), null);
        }
        return true;
    }

    /** The Dart side listens to channel; false when no stream handler is registered there. */
    public boolean listen(String channel) {
        EventChannel.StreamHandler handler = streams.get(channel);
        if (handler == null) return false;
        handler.onListen(null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                toDart(channel, "event", null, event);
            }

            @Override
            public void error(String code, String message, Object details) {
                toDart(channel, "error", null, Arrays.asList(code, message, details));
            }

            @Override
            public void endOfStream() {
                toDart(channel, "endOfStream", null, null);
            }
        });
        return true;
    }
}
