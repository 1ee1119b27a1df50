/*
 * Wraps a native network result, and toMap flattens it into a string-keyed map for Flutter,
 * sending a missing streamId as an empty string.
 */
package com.telraren.dramax.flutter

/**
 * 原生网络的 返回结果包装类。
 */
data class HttpDelegateResponseOption(
    val httpCode: Int,
    val data: String,
    val streamId: String?
) {
    fun toMap(): MutableMap<String, Any> {
        val map = HashMap<String, Any>()
        map["httpCode"] = httpCode
        map["data"] = data
        map["streamId"] = streamId ?: ""
        return map
    }
}
