/*
 * Rewrites each outgoing request to carry the headers every API call shares: content type, accept
 * type, the device's UTC offset, the app version, a user agent and the access token. The values
 * are read from VNetConfig, DeviceInfoManager and UserInfoManager at the moment each request
 * passes through, so a token changed between calls is picked up on the next request.
 */
package com.telraren.dramax.infrastructure.vnet.core.interceptor

import com.telraren.dramax.infrastructure.passport.UserInfoManager
import com.telraren.dramax.infrastructure.vbase.DeviceInfoManager
import com.telraren.dramax.infrastructure.vnet.VNetConfig
import com.telraren.dramax.infrastructure.vnet.log.VNetLog
import java.io.IOException
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class CommonHeaderInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder: Request.Builder = chain.request().newBuilder()
        // A caller can choose the body type by setting the Content-CompatType header; it is copied
        // into Content-Type and then removed, so it is never sent.
        val requestContentCompatType: String? = chain.request().header("Content-CompatType")
        if (requestContentCompatType != null) {
            builder.addHeader("Content-Type", requestContentCompatType)
            builder.removeHeader("Content-CompatType")
        } else {
            builder.addHeader("Content-Type", "text/plain; charset=utf-8")
        }
        val requestAccept: String? = chain.request().header("Accept")
        if (requestAccept == null) {
            builder.addHeader("Accept", "application/json")
        }
        builder.addHeader("x-timezone", getTimeZoneOffset())
        val config = VNetConfig.get()

        // The !! makes VNetConfig setup a precondition: a null config throws here on every
        // request.
        builder.addHeader("X-API-VERSION", config!!.appVersionName)
        try {
            builder.addHeader("User-Agent", DeviceInfoManager.getDeviceInfo().userAgent)
        } catch (e: Exception) {
            VNetLog.error("VNetLog", "add header field exception", e)
            builder.addHeader("User-Agent", DeviceInfoManager.getDeviceInfo().simpleUserAgent)
        }
        val token: String? = UserInfoManager.getAccessToken()
        if (token.isNullOrEmpty()) {
            VNetLog.warn("VNetLog", "apiToken is null or empty $token")
        }
        builder.addHeader("token", token ?: "")
        return chain.proceed(builder.build())
    }

    companion object {
        fun getTimeZoneOffset(): String {
            val tz = TimeZone.getDefault()
            val offsetMillis: Int = tz.getOffset(System.currentTimeMillis())
            val totalMinutes: Int = TimeUnit.MILLISECONDS.toMinutes(offsetMillis.toLong()).toInt()

            // Example: an offset of -210 minutes gives -210/60 = -3 and -210%60 = -30. Their
            // absolute values 3 and 30, with sign "-", yield "-03:30"; +330 minutes yields
            // "+05:30".
            val hours = kotlin.math.abs(totalMinutes / 60)
            val minutes = kotlin.math.abs(totalMinutes % 60)
            val sign = if (totalMinutes >= 0) "+" else "-"
            return String.format(Locale.getDefault(), "%s%02d:%02d", sign, hours, minutes)
        }
    }
}
