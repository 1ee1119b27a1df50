/*
 * Builds request messages for SMS login and sends them through a service that VNetClient creates
 * from AccountApi. Every request carries device info from DeviceInfoManager and a source value.
 * Callers get the raw Retrofit Response and must check its status and body themselves.
 */
package com.telraren.dramax.biz.login.logic

import com.telraren.dramax.account.api.AccountApi
import com.telraren.dramax.infrastructure.vbase.DeviceInfoManager
import com.telraren.dramax.infrastructure.vbase.Utils
import com.telraren.dramax.infrastructure.vnet.VNetClient
import com.telraren.dramax.model.VMTP
import retrofit2.Response

/**
 * 登录仓库类
 * 负责发起与登录相关的API请求
 */
class LoginRepository{

    /**
     * Created once, when the repository is constructed.
     */
    val accountApi = VNetClient.createService(AccountApi::class.java)

    /**
     * Each field is passed through Utils.toNonEmptyString, and the auth type marks the token
     * request as an SMS code login.
     */
    suspend fun loginBySmsCode(mobile:String, token:String, code:String): Response<VMTP.TokenResponse> {
        return accountApi.getUserToken(
            VMTP.TokenRequest.newBuilder()
                .setAuthType(VMTP.TokenAuthType.SMS_CODE_AUTH)
                .setMobile(Utils.toNonEmptyString(mobile))
                .setToken(Utils.toNonEmptyString(token))
                .setCode(Utils.toNonEmptyString(code))
                .setDevice(DeviceInfoManager.fetchProvidedDeviceInfo<VMTP.DeviceInfo>())
                .setSource(VMTP.TokenSource.CLIENT)
                .build()
        )
    }

    /**
     * Unlike loginBySmsCode, the mobile is set as given, and the source marks the SMS as a login
     * validation.
     */
    suspend fun sendLoginSms(mobile: String): Response<VMTP.ValidatorSMSResponse>{
        return accountApi.sendSms(
            VMTP.ValidatorSMSRequest.newBuilder()
                .setDevice(DeviceInfoManager.fetchProvidedDeviceInfo<VMTP.DeviceInfo>())
                .setSource(VMTP.ValidatorSource.VALIDATOR_LOGIN)
                .setMobile(mobile)
                .build()
        )
    }
}
