/*
 * Sends an integer code to the Dart caller as a successful channel result.
 */
package com.telraren.dramax.biz.pay

import io.flutter.plugin.common.MethodChannel

/**
 * 便捷地向 Dart 侧返回数字状态码。
 */
internal fun replyWithCode(channelResult: MethodChannel.Result, code: Int) {
    channelResult.success(code)
}
