/*
 * Retrofit interface with two suspend POST calls, each sending its string map as the request body
 * and getting back a wrapper with a Void payload.
 */
package com.telraren.dramax.biz.verification.api

import com.telraren.dramax.infrastructure.vnet.VNetBeanBase
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface VerifyApi {
    @POST("/rest/v1/validator/sms")
    suspend fun requestSmsCode(@Body params: Map<String, String>): Response<VNetBeanBase<Void>>

    @POST("/rest/v1/user/me/mobile")
    suspend fun verifySmsCode(@Body params: Map<String, String>): Response<VNetBeanBase<Void>>

}
