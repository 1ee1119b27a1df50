/*
 * Reissues a failed request when the server answers 429 or 504, with no pause between attempts,
 * and hands back any other response at once.
 */
package com.telraren.dramax.infrastructure.vnet.core.interceptor

import com.telraren.dramax.infrastructure.vnet.log.VNetLog
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * 过程性错误重试拦截器
 */
class ErrorRetryInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        var response: Response = chain.proceed(request) //try 1
        var tryCount = 0
        // With MAX_RETRY_COUNT 3 there are at most four attempts: four 504s in a row leave
        // tryCount at 0, 1, 2 and 3, and the fourth 504 is returned.
        while (!response.isSuccessful && tryCount < MAX_RETRY_COUNT) {
            VNetLog.debug(TAG, "request fail code : ${response.code} try count : $tryCount")
            when (response.code) {
                429 -> { //rate limited
                }

                504 -> {
                }

                else -> { //other errors can not retry
                    return response
                }
            }
            tryCount++
            response.close()
            response = chain.proceed(request)
        }
        return response
    }

    companion object {
        const val MAX_RETRY_COUNT: Int = 3
        private const val TAG: String = "ErrorRetryInterceptor"
    }
}
