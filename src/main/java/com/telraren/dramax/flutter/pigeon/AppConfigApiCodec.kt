/*
 * Extends StandardMessageCodec so that an AppConfig travels as the type byte 128 followed by its
 * toList list, and every other type falls through to the standard codec.
 */
package com.telraren.dramax.flutter.pigeon

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

internal object AppConfigApiCodec : StandardMessageCodec() {
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        return when (type) {
            (128).toByte() -> {
                // A payload that is not a list decodes to null instead of throwing.
                return (readValue(buffer) as? List<Any?>)?.let {
                    AppConfig.fromList(it)
                }
            }
            else -> super.readValueOfType(type, buffer)
        }
    }
    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is AppConfig -> {
                            stream.write(128)
                                            writeValue(stream, value.toList())
                        }
            else -> super.writeValue(stream, value)
        }
    }
}
