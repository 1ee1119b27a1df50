/*
 * Lets every request through unchanged while making sure a network time check has been started.
 * Once AutoTime reports a successful init, the request simply proceeds. Otherwise a check against
 * a randomly picked NTP host is started, unless one is already running. The request proceeds
 * either way, without waiting on the check's result.
 */
package com.telraren.dramax.infrastructure.vnet.core.interceptor

import com.telraren.dramax.infrastructure.vbase.autotime.AutoTime
import com.telraren.dramax.infrastructure.vnet.VNetConfig
import com.telraren.dramax.infrastructure.vnet.log.VNetLog
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class AutoTimeInterceptor : Interceptor {

    /**
     * The list is rebuilt on each call, and random() picks one entry uniformly, so repeated checks
     * spread across the hosts.
     */
    fun pickNtpServer(): String {
        val ntpServers = listOf(
            "ntp.aliyun.com",
            "ntp1.aliyun.com",
            "ntp2.aliyun.com",
            "ntp3.aliyun.com",
            "ntp4.aliyun.com",
            "ntp5.aliyun.com",
            "ntp6.aliyun.com",
            "ntp7.aliyun.com"
        )
        return ntpServers.random()
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        VNetLog.debug("AutoTimeInterceptor", "reach to auto time check ${request.url}")
        if (AutoTime.isInitSuccess()) {
            if (VNetConfig.isDebugMode()) {
                VNetLog.debug("AutoTimeInterceptor", "auto time init success, so proceed this request ${request.url}")
            }
            return chain.proceed(request)
        }
        if (!AutoTime.isRequesting()) {
            val checkTimeResult = AutoTime.checkTime(pickNtpServer())
            VNetLog.debug("AutoTimeInterceptor", "auto time check result $checkTimeResult")
        } else {
            VNetLog.debug("AutoTimeInterceptor", "auto time is requesting")
        }

        return chain.proceed(request)
    }

    companion object
}
