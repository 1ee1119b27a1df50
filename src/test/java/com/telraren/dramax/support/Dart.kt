package com.telraren.dramax.support

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Dart side of the cached engine's channels: listens to the event channel and calls the
 * native method channel, as the Flutter UI does.
 */
class Dart {
    private val codec = StandardMethodCodec.INSTANCE
    private val messenger = FlutterEngineCache.getInstance().get("com.telraren.dramax")!!.dartExecutor.dartSide

    /** The events received so far, each the JSON text the app sent. */
    val events = CopyOnWriteArrayList<String>()

    fun listen(): Dart {
        messenger.setMessageHandler(EVENTS) { message, reply ->
            if (message != null) events.add(codec.decodeEnvelope(message) as String)
            reply.reply(null)
        }
        messenger.send(EVENTS, codec.encodeMethodCall(MethodCall("listen", null)), null)
        return this
    }

    /** The events whose "method" is [method]. */
    fun events(method: String): List<String> = events.filter { it.contains("\"method\":\"$method\"") }

    /**
     * Calls [method] on the native side and waits up to [seconds] for its answer, running the main
     * looper meanwhile. Returns the answer, or throws the FlutterException of an error answer.
     * Fails when the answer came off the main thread, which the engine refuses.
     */
    fun call(method: String, arguments: Any? = null, seconds: Long = 10): Any? {
        val answered = CountDownLatch(1)
        var answer: java.nio.ByteBuffer? = null
        var onMain = false
        messenger.send(METHODS, codec.encodeMethodCall(MethodCall(method, arguments))) {
            answer = it
            onMain = Looper.myLooper() == Looper.getMainLooper()
            answered.countDown()
        }
        awaitOnMain(answered, seconds)
        check(onMain) { "$method answered off the main thread" }
        return answer?.let { codec.decodeEnvelope(it) }
    }

    /** Sends [method] without waiting for an answer. */
    fun send(method: String, arguments: Any? = null) {
        messenger.send(METHODS, codec.encodeMethodCall(MethodCall(method, arguments)), null)
    }

    companion object {
        const val EVENTS = "com.telraren.dramax/nativeFlutter"
        const val METHODS = "com.telraren.dramax/flutterNative"

        /** Runs the main looper until [latch] opens; fails after [seconds]. */
        fun awaitOnMain(latch: CountDownLatch, seconds: Long = 10) {
            val end = System.currentTimeMillis() + seconds * 1000
            while (!latch.await(20, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle()
                check(System.currentTimeMillis() < end) { "no answer within $seconds s" }
            }
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** Runs the main looper until [condition] holds; fails after [seconds]. */
        fun waitFor(seconds: Long = 10, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + seconds * 1000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                check(System.currentTimeMillis() < end) { "condition not met within $seconds s" }
                Thread.sleep(20)
            }
        }
    }
}
