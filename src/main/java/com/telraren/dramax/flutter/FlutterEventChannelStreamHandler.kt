/*
 * Singleton that pushes JSON strings from native code to Flutter over one event channel. register
 * creates the channel and installs this object as its handler. Flutter's onListen stores the sink
 * and onCancel clears it, so sendEvent delivers only between those two callbacks and otherwise
 * drops the message without error. syncLoginState builds a login payload and sends it the same
 * way.
 */
package com.telraren.dramax.flutter

import com.telraren.dramax.infrastructure.passport.UserInfoManager
import com.telraren.dramax.infrastructure.vbase.toJson
import com.telraren.dramax.log.AppLog
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object FlutterEventChannelStreamHandler : StreamHandler {
    /**
     * Returns the object itself.
     */
    val instance get() = this

    private const val TAG = "FlutterStreamHandler"

    private const val CHANNEL_NAME = "com.telraren.dramax/nativeFlutter"

    class BackToTop(
        @JvmField var enabled: Boolean
    )

    private var eventSink: EventSink? = null

    private var channel: EventChannel? = null

    fun sendEvent(json: String) {
        AppLog.instance.debug(TAG, "send flutter event $json")
        // With no listener the sink is null and the event is discarded.
        eventSink?.success(json)
    }

    fun register(messenger: BinaryMessenger) {
        channel = EventChannel(messenger, CHANNEL_NAME)
        channel?.setStreamHandler(this)
    }

    fun syncLoginState() {
        // Runs on the main dispatcher, because Flutter expects EventSink calls on the platform
        // main thread.
        CoroutineScope(Dispatchers.Main).launch {
            val info = UserInfoManager.getSyncInfo()

            // Writes into the map returned by getSyncInfo before it is serialized.
            info["method"] = "updateToken"
            info["updateStatus"] = "login"

            sendEvent(info.toJson())
        }
    }

    override fun onCancel(arguments: Any?) {
        AppLog.instance.debug(TAG, "onCancel invoke")
        eventSink = null
    }

    override fun onListen(arguments: Any?, events: EventSink) {
        AppLog.instance.debug(TAG, "onListen invoke")
        this.eventSink = events
    }
}
