/*
 * Runs SMS-code login as two LiveData streams backed by LoginRepository, each running on the IO
 * dispatcher. A caller first calls sendSms to get a ticket, then passes the mobile, ticket and
 * code to loginByMobile. Each stream emits loading, then success, fail (HTTP code and message) or
 * error (the exception message). A successful login stores the token in UserInfoManager and pushes
 * it to the Flutter side before reporting success.
 */
package com.telraren.dramax.biz.login.logic

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.telraren.dramax.common.Resource
import com.telraren.dramax.flutter.FlutterEventChannelStreamHandler
import com.telraren.dramax.infrastructure.passport.UserInfoManager
import com.telraren.dramax.infrastructure.passport.UserUidToken
import com.telraren.dramax.infrastructure.vbase.Utils
import com.telraren.dramax.infrastructure.vbase.toJson
import com.telraren.dramax.log.AppLog
import com.telraren.dramax.model.VMTP
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class LoginViewModel(private val loginRepository: LoginRepository) : ViewModel() {

    fun sendSms(mobile: String): LiveData<Resource<VMTP.ValidatorSMSResponse>> {
        return liveData(Dispatchers.IO) {
            try {
                emit(Resource.loading())
                val result = loginRepository.sendLoginSms(mobile)
                AppLog.instance.debug(TAG, "send sms result : $result")
                // An HTTP success whose body or ticket is null is still reported as fail, carrying
                // the response code and message.
                if (result.isSuccessful && result.body() != null && result.body()?.ticket != null) {
                    emit(Resource.success(result.body()!!))
                } else {
                    emit(Resource.fail(result.code(), result.message()))
                }
            } catch (e: Exception) {
                // A thrown exception with no message is emitted as an error with an empty string.
                emit(Resource.error(e.message ?: ""))
            }
        }
    }

    fun loginByMobile(mobile: String, ticket: String, code: String): LiveData<Resource<VMTP.TokenResponse>> {
        return liveData(Dispatchers.IO) {
            AppLog.instance.debug(TAG, "start login")
            try {
                emit(Resource.loading())
                val result = loginRepository.loginBySmsCode(mobile, ticket, code)
                AppLog.instance.debug(TAG, "login result : $result")
                if (result.isSuccessful && result.body() != null) {
                    val tokenResponse = result.body()!!
                    // Expiry is stored as an absolute time by adding the relative expires value to
                    // the current seconds, e.g. now 1000 and expires 3600 give 4600.
                    UserInfoManager.updateUserUidToken(
                        UserUidToken(tokenResponse.userId,tokenResponse.token,tokenResponse.refreshToken, Utils.currentTimeSeconds() + tokenResponse.expires)
                    )
                    withContext(Dispatchers.Main){
                        // The sync info map is tagged so the Flutter side receives an updateToken
                        // event with status login.
                        FlutterEventChannelStreamHandler.instance.sendEvent(UserInfoManager.getSyncInfo().apply {
                            this["method"] = "updateToken"
                            this["updateStatus"] = "login"
                        }.toJson())
                    }
                    // Success is emitted only after the token is stored, the event is sent and a
                    // 500 ms pause.
                    delay(500)
                    emit(Resource.success(tokenResponse))
                } else {
                    emit(Resource.fail(result.code(), result.message()))
                }
            } catch (e: Exception) {
                emit(Resource.error(e.message ?: ""))
            }
        }
    }

    companion object {
        private const val TAG = "LoginViewModel"
    }
}
