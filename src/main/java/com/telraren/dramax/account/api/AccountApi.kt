/*
 * Declares the Retrofit suspend endpoints for tokens, SMS validation and device configuration.
 * Each call returns a Response, so callers check isSuccessful and body themselves. Both token
 * calls post to the same path but use different body and reply types. The protobuf-typed calls add
 * the Content-CompatType and Accept headers, and each call sets its own RetryAction value.
 */
package com.telraren.dramax.account.api

import com.telraren.dramax.model.VMTP.DeviceConfigurationRequest
import com.telraren.dramax.model.VMTP.DeviceConfigurationResponse
import com.telraren.dramax.model.VMTP.TokenRequest
import com.telraren.dramax.model.VMTP.TokenResponse
import com.telraren.dramax.model.VMTP.ValidatorSMSRequest
import com.telraren.dramax.model.VMTP.ValidatorSMSResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface AccountApi {
    /**
     * Unlike getUserToken, this call sends no protobuf headers and posts a plain data class body,
     * with the reply read into AuthResponse.
     */
    @POST("/rest/v1/token")
    @Headers("RetryAction:IgnoreToken")
    suspend fun getGuestToken(
        @Body
        body: GuestTokenRequestBody,
    ): Response<AuthResponse>

    @POST("/rest/v1/token")
    @Headers(
        "Content-CompatType:application/x-protobuf",
        "Accept:application/x-protobuf",
        "RetryAction:IgnoreToken",
    )
    suspend fun getUserToken(
        @Body request: TokenRequest,
    ): Response<TokenResponse>

    @POST("/rest/v1/validator/sms")
    @Headers(
        "Content-CompatType:application/x-protobuf",
        "Accept:application/x-protobuf",
        "RetryAction:NeedDeviceToken",
    )
    /**
     * This is the only endpoint whose RetryAction value is NeedDeviceToken.
     */
    suspend fun sendSms(
        @Body request: ValidatorSMSRequest,
    ): Response<ValidatorSMSResponse>

    @POST("/rest/v1/configuration/device")
    @Headers(
        "Content-CompatType:application/x-protobuf",
        "Accept:application/x-protobuf",
        "RetryAction:IgnoreToken",
    )
    /**
     * ConfigRefreshWorker calls this and reads expires and the configuration's vendor keys from
     * the reply.
     */
    suspend fun updateDeviceConfiguration(
        @Body request: DeviceConfigurationRequest,
    ): Response<DeviceConfigurationResponse>
}
