// Stand-in for the Flutter embedding's DartExecutor: no Dart VM runs here. It is an in-process
// BinaryMessenger that routes every message synchronously on the calling thread, so a test can
// play the Dart side:
//  - native code registers handlers with setMessageHandler and sends with send;
//  - getDartSide() is the Dart end: handlers registered there receive what native code sends,
//    and its send reaches the native handlers.
// A native send goes to the Dart-side handler of that channel; when the Dart side has none, it
// falls back to the native handler of that channel, so a test may also call native code straight
// through this messenger.
package io.flutter.embedding.engine.dart;

import android.util.Log;
import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DartExecutor implements BinaryMessenger {

    private static final String TAG = "DartExecutor";

    private final Map<String, BinaryMessageHandler> nativeHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private final BinaryMessenger dartSide = new DartSide();
    private volatile boolean isExecutingDart;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** The Dart end of this messenger, for a test to play Dart. */
    public BinaryMessenger getDartSide() {
        return dartSide;
    }

    /** Records that the entrypoint ran; a second call is ignored, as only one may run. */
    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        if (isExecutingDart) {
            Log.w(TAG, "Attempted to run a DartExecutor that is already running.");
            return;
        }
        // The entrypoint argument is never used and no Dart code runs; only the flag is set. The
        // Flutter executor starts that entrypoint in the engine.
        isExecutingDart = true;
    }

    /** Registers a native handler for messages sent to {@code channel}; null removes it. */
    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        register(nativeHandlers, channel, handler);
    }

    /**
     * Sends from the native side: to the Dart-side handler of {@code channel}, else to its native
     * handler, else the callback gets null.
     */
    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        BinaryMessageHandler handler = dartHandlers.get(channel);
        if (handler == null) {
            handler = nativeHandlers.get(channel);
        }
        deliver(handler, channel, message, callback);
    }

    private final class DartSide implements BinaryMessenger {
        /** Sends from the Dart side: to the native handler of {@code channel}, else the callback gets null. */
        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            deliver(nativeHandlers.get(channel), channel, message, callback);
        }

        /** Registers what the Dart side receives on {@code channel}; null removes it. */
        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            register(dartHandlers, channel, handler);
        }
    }

    private static void register(Map<String, BinaryMessageHandler> map, String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            map.remove(channel);
        } else {
            map.put(channel, handler);
        }
    }

    /**
     * The bytes delivered are those before the buffer's position when that is past 0 (a buffer
     * just written), otherwise those from 0 to its limit; the handler gets its own copy positioned
     * at 0. The handler's reply goes to the callback on the thread that replies; a second reply
     * throws IllegalStateException. A handler that throws a RuntimeException is logged and
     * answered with null if it had not replied.
     */
    private static void deliver(BinaryMessageHandler handler, String channel, ByteBuffer message, BinaryReply callback) {
        if (handler == null) {
            if (callback != null) {
                callback.reply(null);
            }
            return;
        }
        Reply reply = new Reply(channel, callback);
        try {
            handler.onMessage(copyOf(message), reply);
        } catch (RuntimeException e) {
            Log.e(TAG, "Uncaught exception in the handler of " + channel, e);
            if (!reply.done.get()) {
                reply.reply(null);
            }
        }
    }

    private static ByteBuffer copyOf(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        ByteBuffer source = message.duplicate();
        if (source.position() > 0) {
            source.flip();
        }
        ByteBuffer copy = ByteBuffer.allocateDirect(source.remaining());
        copy.put(source);
        copy.rewind();
        return copy;
    }

    private static final class Reply implements BinaryReply {
        private final String channel;
        private final BinaryReply callback;
        final AtomicBoolean done = new AtomicBoolean(false);

        Reply(String channel, BinaryReply callback) {
            this.channel = channel;
            this.callback = callback;
        }

        @Override
        public void reply(ByteBuffer reply) {
            if (!done.compareAndSet(false, true)) {
                throw new IllegalStateException("Reply already submitted on " + channel);
            }
            if (callback != null) {
                callback.reply(copyOf(reply));
            }
        }
    }

    /** The Dart function to run; only the default one is used by the app. */
    public static class DartEntrypoint {

        private DartEntrypoint() {
        }

        /**
         * This carries no bundle path and no function name, while the Flutter class fills both in
         * from its loader.
         */
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint();
        }
    }
}
