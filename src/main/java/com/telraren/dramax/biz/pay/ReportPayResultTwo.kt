/*
 * Sends a JSON event to Flutter with payResult 2 but without the errorMessage field that the API
 * failure reports add.
 */
package com.telraren.dramax.biz.pay

import com.telraren.dramax.flutter.FlutterEventChannelStreamHandler
import com.telraren.dramax.infrastructure.vbase.toJson

internal fun reportPayResultTwo(){
    val eventData = hashMapOf(
        "method" to "nativeAndroidPay",
        "payResult" to 2
    )
    FlutterEventChannelStreamHandler.instance.sendEvent(toJson(eventData))
}
