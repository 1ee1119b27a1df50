// Stand-in for the Flutter embedding's BinaryMessenger: the byte-level channel between the
// native side and Dart. The host is not rebuilt here; DartExecutor implements it in-process.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * The task-queue and message-buffering methods of the Flutter interface are left out.
 */
public interface BinaryMessenger {

    /** Sends a message to the handler of {@code channel}, without waiting for a reply. */
    default void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    /** Sends a message; {@code callback}, when not null, gets the reply (null if nobody answers). */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** Registers the handler for messages sent to {@code channel}; null removes it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}
