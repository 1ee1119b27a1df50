/*
 * Sends a JSON event to Flutter with payResult 2 and the server response's code and message. It
 * has the same method and result as the exception report but different text.
 */
package com.telraren.dramax.biz.pay

import com.telraren.dramax.flutter.FlutterEventChannelStreamHandler
import com.telraren.dramax.infrastructure.vbase.toJson
import com.telraren.dramax.infrastructure.vnet.VNetBeanBaseV3

internal fun reportApiFailure(result: VNetBeanBaseV3<*>){
    val eventData = hashMapOf(
        "method" to "nativeAndroidPay",
        "payResult" to 2,
        "errorMessage" to "api fail code : ${result.code} msg : ${result.message}"
    )
    FlutterEventChannelStreamHandler.instance.sendEvent(toJson(eventData))
}
