// Stand-in for the Flutter embedding's MethodCodec: encodes method calls and their result
// envelopes.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * encodeErrorEnvelopeWithStacktrace of the Flutter interface is left out.
 */
public interface MethodCodec {

    ByteBuffer encodeMethodCall(MethodCall methodCall);

    MethodCall decodeMethodCall(ByteBuffer methodCall);

    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails);

    /** Returns the value of a success envelope, or throws {@link FlutterException} for an error one. */
    Object decodeEnvelope(ByteBuffer envelope);
}
