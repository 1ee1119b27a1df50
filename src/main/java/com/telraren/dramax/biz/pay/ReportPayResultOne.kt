/*
 * Sends a JSON event to Flutter with method nativeAndroidPay and payResult 1, and no error message
 * field.
 */
package com.telraren.dramax.biz.pay

import com.telraren.dramax.flutter.FlutterEventChannelStreamHandler
import com.telraren.dramax.infrastructure.vbase.toJson

internal fun reportPayResultOne(){
    val eventData = hashMapOf(
        "method" to "nativeAndroidPay",
        "payResult" to 1
    )
    FlutterEventChannelStreamHandler.instance.sendEvent(toJson(eventData))
}
