/*
 * Lets a request set how long its response may be cached, by rewriting the response's
 * Cache-Control from a request header.
 */
package com.telraren.dramax.infrastructure.vnet.core.interceptor

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class MaxAgeInterceptor : Interceptor {

    // 如果头部Headers中 maxAgeResponse 的值不为空
    // 则构建新的response,重置 Cache-Control 的值。
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return if (request.headers["maxAgeResponse"] != null) {
            val response: Response = chain.proceed(request)
            // header() replaces any value the server sent; a request header of 60 gives
            // "max-age=60", and maxAgeResponse itself is still sent upstream.
            return response.newBuilder()
                .header("Cache-Control", "max-age=" + request.headers["maxAgeResponse"])
                .build()
        } else chain.proceed(request)
    }
}
