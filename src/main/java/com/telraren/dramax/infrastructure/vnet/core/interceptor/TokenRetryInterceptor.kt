/*
 * Refreshes tokens before a request goes out, steered by the RetryAction request header.
 * IgnoreToken passes straight through, NeedDeviceToken refreshes only a missing or expired device
 * token, and anything else refreshes when the user or device token has expired. Refreshing runs
 * through the callback registered in VNetConfig, if any, and the unchanged request proceeds
 * whatever it returns. A refreshed token reaches the wire only if a later interceptor, such as
 * CommonHeaderInterceptor, reads it from UserInfoManager.
 */
package com.telraren.dramax.infrastructure.vnet.core.interceptor

import com.telraren.dramax.infrastructure.passport.UserInfoManager
import com.telraren.dramax.infrastructure.vnet.TokenUpdateInsight
import com.telraren.dramax.infrastructure.vnet.VNetConfig
import com.telraren.dramax.infrastructure.vnet.log.VNetLog
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class TokenRetryInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        val retryAction: String? = request.header("RetryAction")
        if (retryAction == "IgnoreToken") {
            return chain.proceed(chain.request())
        }
        if (retryAction == "NeedDeviceToken") {
            if (UserInfoManager.getDeviceToken().isNullOrEmpty() || UserInfoManager.isDeviceTokenExpired()) {
                VNetLog.debug(TAG, "device token is invalid  Url : ${request.url}")
                val updateTokenResult = VNetConfig.getTokenUpdateCallback()?.invoke(TokenUpdateInsight.GuestToken)
                val deviceToken: String? = UserInfoManager.getDeviceToken()
                VNetLog.debug(
                    TAG,
                    "get device token result $updateTokenResult deviceToken ${if (deviceToken.isNullOrEmpty()) deviceToken else "***"}"
                )
            }
            return chain.proceed(chain.request())
        }
        // && binds tighter than ||, so an expired device token triggers a refresh even when no
        // user is logged in.
        if (UserInfoManager.isUserLoggedIn() && UserInfoManager.isUserTokenExpired() || UserInfoManager.isDeviceTokenExpired()) {
            VNetLog.debug(TAG, "user token or device token is invalid Url : ${request.url}")
            val updateTokenResult = VNetConfig.getTokenUpdateCallback()?.invoke(TokenUpdateInsight.UserAndDeviceToken)
            val accessToken: String? = UserInfoManager.getAccessToken()
            VNetLog.debug(
                TAG,
                "get token result $updateTokenResult apiToken ${if (accessToken.isNullOrEmpty()) accessToken else "***"}"
            )
        }
        return chain.proceed(chain.request())
    }

    companion object {
        private const val TAG: String = "TokenRetryInterceptor"
    }
}
