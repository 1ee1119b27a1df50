/*
 * Retrofit endpoints that post tracking events and log files, each taking a prebuilt body and
 * returning the wrapped HTTP response.
 */
package com.telraren.dramax.track

import com.telraren.dramax.infrastructure.vnet.VNetBeanBase
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface TrackApi {
    /**
     * 事件埋点
     */
    @POST("/tracking/event")
    suspend fun trackEvent(@Body event: RequestBody): Response<VNetBeanBase<Void>>

    /**
     * 日志文件上传
     */
    @POST("/tracking/logfile")
    suspend fun trackFile(@Body file: RequestBody): Response<VNetBeanBase<Void>>
}
