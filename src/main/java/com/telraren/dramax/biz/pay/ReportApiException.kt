/*
 * Sends a JSON event over the Flutter event channel with payResult 2 and the exception message,
 * which reads null when the exception has none.
 */
package com.telraren.dramax.biz.pay

import com.telraren.dramax.flutter.FlutterEventChannelStreamHandler
import com.telraren.dramax.infrastructure.vbase.toJson

internal fun reportApiException(result: Exception){
    val eventData = hashMapOf(
        "method" to "nativeAndroidPay",
        "payResult" to 2,
        "errorMessage" to "api exception : ${result.message}"
    )
    FlutterEventChannelStreamHandler.instance.sendEvent(toJson(eventData))
}
