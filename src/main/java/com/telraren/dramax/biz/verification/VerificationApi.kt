/*
 * Retrofit interface whose suspend call sends the mobile and code as GET query parameters and
 * returns the full response wrapping a VerificationBean.
 */
package com.telraren.dramax.biz.verification

import com.telraren.dramax.infrastructure.vnet.VNetBeanBase
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface VerificationApi {

    @GET("/rest/v1/puzzle/verificationCode")
    suspend fun sendVerificationCode(
        @Query("mobile") mobile: String,
        @Query("code") code: String
    ): Response<VNetBeanBase<VerificationBean>>
}
