/*
 * Declares the host-side AppConfigApi that Flutter calls, and setUp registers it on two
 * BasicMessageChannels, one per method. The content of each incoming message is ignored. The
 * handler calls the matching api method and, when its callback fires, replies with either the
 * error list from errorToList or the value wrapped in a one-element list. Passing a null api
 * clears both handlers.
 */
package com.telraren.dramax.flutter.pigeon

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** Generated interface from Pigeon that represents a handler of messages from Flutter. */
interface AppConfigApi {
  fun getAppConfig(callback: (Result<AppConfig>) -> Unit)
  fun getImAppId(callback: (Result<String>) -> Unit)

  companion object {
    /** The codec used by AppConfigApi. */
    val codec: MessageCodec<Any?> by lazy {
      AppConfigApiCodec
    }
    /** Sets up an instance of `AppConfigApi` to handle messages through the provided [binaryMessenger]. */
    fun setUp(binaryMessenger: BinaryMessenger, api: AppConfigApi?) {
      run {
        // The channel name must match the Dart side exactly for messages to reach this handler.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.dramax.AppConfigApi.getAppConfig", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            api.getAppConfig() { result: Result<AppConfig> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                // An error replies as a three-element list, so Dart can tell it apart from the
                // one-element success list.
                reply.reply(error.errorToList())
              } else {
                val data = result.getOrNull()
                reply.reply(data.wrapAsList())
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.dramax.AppConfigApi.getImAppId", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            api.getImAppId() { result: Result<String> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(error.errorToList())
              } else {
                val data = result.getOrNull()
                reply.reply(data.wrapAsList())
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
    }
  }
}
