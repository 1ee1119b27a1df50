/*
 * Declares the three token queries a host must answer and registers them as Flutter message
 * handlers. setUp opens one BasicMessageChannel per method on the given messenger, and all three
 * use the custom codec. Each handler ignores the incoming message and calls the matching method.
 * It replies with a one-item list holding the result, or with the list from wrapError if the call
 * throws. Passing null for api clears all three handlers instead of registering them.
 */
package com.telraren.dramax.flutter.pigeon

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

interface UserInfoApi {

  /** 统一获取 user token & device token 信息 */
  fun getUserInfo(): UserInfo
  /** 获取 user token */
  fun getUserToken(): String
  fun getDeviceToken(): String
  companion object {
    /** The codec used by UserInfoApi. */
    val codec: MessageCodec<Any?> by lazy {
      // The lazy getter only ever returns the shared codec object, so every channel built in setUp
      // encodes UserInfo the same way.
      UserInfoApiCodec
    }
    /** Sets up an instance of `UserInfoApi` to handle messages through the `binaryMessenger`. */
    @Suppress("UNCHECKED_CAST")
    fun setUp(binaryMessenger: BinaryMessenger, api: UserInfoApi?) {
      run {
        // The Dart side must use this exact channel name, or its calls never reach this handler.
        val userInfoChannel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.dramax.UserInfoApi.getUserInfo", codec)
        if (api != null) {
          userInfoChannel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              // The result is wrapped in a one-item list so the reply has the same list shape as
              // an error reply.
              listOf(api.getUserInfo())
            } catch (exception: Throwable) {
              wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          // A null handler unregisters this channel, so it stops answering.
          userInfoChannel.setMessageHandler(null)
        }
      }
      run {
        val userTokenChannel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.dramax.UserInfoApi.getUserToken", codec)
        if (api != null) {
          userTokenChannel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              listOf(api.getUserToken())
            } catch (exception: Throwable) {
              wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          userTokenChannel.setMessageHandler(null)
        }
      }
      run {
        val deviceTokenChannel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.dramax.UserInfoApi.getDeviceToken", codec)
        if (api != null) {
          deviceTokenChannel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              listOf(api.getDeviceToken())
            } catch (exception: Throwable) {
              wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          deviceTokenChannel.setMessageHandler(null)
        }
      }
    }
  }
}
