/*
 * Test helpers that stand in for the Dart side of the engine cached under the app's id. pigeon
 * encodes a message, sends it on a named pigeon channel and blocks until the reply comes. Pending
 * sends a method call on Dart.METHODS and records the reply whenever it arrives, so a test can act
 * before the answer exists. Both reach the engine through dartSide, which throws if no engine is
 * cached under that id.
 */
package com.telraren.dramax.bridge

import android.os.Looper
import com.telraren.dramax.support.Dart
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import java.util.concurrent.CountDownLatch

/** Test helpers beside support/Dart.kt: pigeon calls and method calls answered later. */
private val dartSide get() = FlutterEngineCache.getInstance().get("com.telraren.dramax")!!.dartExecutor.dartSide

/**
 * Sends [message] on the pigeon channel `dev.flutter.pigeon.dramax.[name]` and decodes the answer with [codec];
 * fails when the answer came off the main thread, which the engine refuses.
 */
fun pigeon(name: String, codec: MessageCodec<Any?>, message: Any? = null): Any? {
    // Only the reply callback counts this down, and Dart.awaitOnMain waits on it.
    val answered = CountDownLatch(1)
    var answer: Any? = null
    var onMain = false
    dartSide.send("dev.flutter.pigeon.dramax.$name", codec.encodeMessage(message)) {
        answer = codec.decodeMessage(it)
        // The thread is recorded inside the callback, the one place where the delivering thread is
        // known; it is checked only once the latch is released.
        onMain = Looper.myLooper() == Looper.getMainLooper()
        answered.countDown()
    }
    Dart.awaitOnMain(answered)
    check(onMain) { "$name answered off the main thread" }
    return answer
}

/** A method call whose answer comes later: [answered] tells whether it came, [value] what it was. */
class Pending(method: String, arguments: Any?) {
    @Volatile var answered = false
    @Volatile var value: Any? = null

    init {
        // The call is sent from the constructor, so it is already under way once the object
        // exists. value is written before answered, so a reader that sees answered as true also
        // sees the decoded value.
        dartSide.send(Dart.METHODS, StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall(method, arguments))) {
            value = StandardMethodCodec.INSTANCE.decodeEnvelope(it!!)
            answered = true
        }
    }
}
