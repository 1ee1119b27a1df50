// Stand-in for the Flutter embedding's EventChannel: the Dart side subscribes with a "listen"
// method call and unsubscribes with "cancel"; events go back on the same channel name as
// success envelopes, errors as error envelopes, end of stream as a null message.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public final class EventChannel {

    private final BinaryMessenger messenger;
    private final String name;
    /**
     * The codec is fixed to StandardMethodCodec here; the Flutter class also takes one in its
     * constructor.
     */
    private final MethodCodec codec = StandardMethodCodec.INSTANCE;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Registers the stream handler of this channel; null removes it. */
    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new IncomingStreamRequestHandler(handler));
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    private final class IncomingStreamRequestHandler implements BinaryMessenger.BinaryMessageHandler {
        private final StreamHandler handler;
        private volatile Sink activeSink;

        IncomingStreamRequestHandler(StreamHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onMessage(ByteBuffer message, BinaryMessenger.BinaryReply reply) {
            MethodCall call;
            try {
                call = codec.decodeMethodCall(message);
            } catch (RuntimeException e) {
                // Not a listen/cancel request (e.g. this channel's own events coming back when
                // nothing on the Dart side listens): nothing to answer.
                reply.reply(null);
                return;
            }
            if ("listen".equals(call.method)) {
                onListen(call.arguments, reply);
            } else if ("cancel".equals(call.method)) {
                onCancel(call.arguments, reply);
            } else {
                reply.reply(null);
            }
        }

        private void onListen(Object arguments, BinaryMessenger.BinaryReply reply) {
            if (activeSink != null) {
                // A second listen replaces the first subscription.
                activeSink = null;
                try {
                    handler.onCancel(null);
                } catch (RuntimeException ignored) {
                    // The new subscription goes ahead.
                }
            }
            Sink sink = new Sink(this);
            activeSink = sink;
            try {
                handler.onListen(arguments, sink);
                reply.reply(codec.encodeSuccessEnvelope(null));
            } catch (RuntimeException e) {
                activeSink = null;
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        }

        private void onCancel(Object arguments, BinaryMessenger.BinaryReply reply) {
            if (activeSink == null) {
                reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
                return;
            }
            activeSink = null;
            try {
                handler.onCancel(arguments);
                reply.reply(codec.encodeSuccessEnvelope(null));
            } catch (RuntimeException e) {
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        }
    }

    /** Sends only while it is the active subscription and has not ended. */
    private final class Sink implements EventSink {
        private final IncomingStreamRequestHandler owner;
        private volatile boolean ended;

        Sink(IncomingStreamRequestHandler owner) {
            this.owner = owner;
        }

        private boolean live() {
            return !ended && owner.activeSink == this;
        }

        @Override
        public void success(Object event) {
            if (live()) {
                messenger.send(name, codec.encodeSuccessEnvelope(event));
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (live()) {
                messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
            }
        }

        @Override
        public void endOfStream() {
            if (live()) {
                ended = true;
                messenger.send(name, null);
            }
        }
    }
}
