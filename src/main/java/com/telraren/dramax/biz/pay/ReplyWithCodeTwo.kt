/*
 * Sends the fixed code 2 to the Dart caller as a successful result.
 */
package com.telraren.dramax.biz.pay

import io.flutter.plugin.common.MethodChannel

/**
 * 向 Dart 侧返回状态码 2。
 */
internal fun replyWithCodeTwo(channelResult: MethodChannel.Result) {
    channelResult.success(2)
}
