/*
 * Keeps the signed-in user's token, or the guest device token, from expiring, and pushes each
 * renewed token to the Flutter side. start() runs one refresh at once on a background coroutine
 * and schedules this worker as unique periodic work that needs a network connection; each run of
 * doWork() performs the same refresh. refreshTokenGuarded() checks login state and sends
 * logged-out calls on to the guest path, so with locking on, a guest refresh holds userMutex and
 * then guestMutex. A refresh is skipped when the stored token has not expired, and a failed
 * request leaves the stored token unchanged.
 */
package com.telraren.dramax.account

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.telraren.dramax.account.api.AccountApi
import com.telraren.dramax.account.api.GuestDeviceInfo
import com.telraren.dramax.account.api.GuestTokenRequestBody
import com.telraren.dramax.flutter.FlutterEventChannelStreamHandler
import com.telraren.dramax.infrastructure.passport.GuestToken
import com.telraren.dramax.infrastructure.passport.UserInfoManager
import com.telraren.dramax.infrastructure.passport.UserUidToken
import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vbase.DeviceInfoManager
import com.telraren.dramax.infrastructure.vbase.Utils
import com.telraren.dramax.infrastructure.vbase.toJson
import com.telraren.dramax.infrastructure.vnet.VNetClient
import com.telraren.dramax.log.AppLog
import com.telraren.dramax.model.VMTP
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Periodic WorkManager job whose runs report success, retry or failure based on whether the shared
 * token refresh succeeded.
 */
class TokenRefreshWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val TAG: String = "TokenRefreshWorker"
        /**
         * Serializes user-token refreshes across the immediate launch in start(), periodic runs
         * and other callers. Kotlin's Mutex is not reentrant, so code already holding it must pass
         * lock = false.
         */
        val userMutex = Mutex()
        /**
         * Serializes guest-token refreshes. In the locked logged-out path it is always taken after
         * userMutex, never before it.
         */
        val guestMutex = Mutex()

        fun start() {
            AppLog.instance.debug(TAG, "work start")
            // A new scope is created on every call and is tied to no lifecycle, so nothing cancels
            // this first refresh.
            val scope = CoroutineScope(Dispatchers.Default)
            // 在首次启动时，立即执行一次
            val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
                AppLog.instance.error(TAG, "refresh token ${throwable}")
            }
            // Any throwable that escapes refreshTokenGuarded, such as one raised before the
            // request's try block, is only logged.
            scope.launch(exceptionHandler) {
                refreshTokenGuarded()
            }

            // The immediate refresh is already launched, so a failure here only skips scheduling
            // the periodic work.
            try {
                // 已有同名任务时保留原任务
                val workManager = WorkManager.getInstance(AppContext.requireInstance())
                val refreshConstraints =
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                // 15 minutes, the shortest interval WorkManager allows for periodic work.
                val request = PeriodicWorkRequest.Builder(
                    TokenRefreshWorker::class.java, PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS
                ).setConstraints(refreshConstraints).build()
                // TAG is the unique work name, so repeated start() calls keep one schedule instead
                // of stacking copies.
                workManager.enqueueUniquePeriodicWork(
                    TAG, ExistingPeriodicWorkPolicy.KEEP, request
                )
            } catch (e: IllegalStateException) {
                AppLog.instance.debug(TAG, "IllegalStateException occur ${e}", e)
            }
        }

        /**
         * updateFlutter:false不处理flutter，true则处理
         */
        suspend fun refreshTokenGuarded(updateFlutter: Boolean = true, lock: Boolean = true): Boolean {
            // lock = false is for callers that already hold the mutexes. Taking userMutex again
            // here would suspend forever.
            if (!lock) {
                return refreshToken(updateFlutter = updateFlutter, lock = lock)
            }
            return userMutex.withLock { refreshToken(updateFlutter, lock) }
        }

        /**
         * 刷新token
         */
        private suspend fun refreshToken(updateFlutter: Boolean, lock: Boolean): Boolean {
            // Only the logged-in branch uses this client. The guest path builds its own.
            val client = VNetClient.createService(AccountApi::class.java)
            if (!UserInfoManager.isUserLoggedIn()) {
                AppLog.instance.debug(TAG, "user in logout state, check device token is expire")
                // The lock flag is passed on, so a locked call also takes guestMutex while still
                // holding userMutex.
                return refreshGuestTokenGuarded(updateFlutter, lock)
            }

            AppLog.instance.debug(TAG, "user in login state, check user token is expire")

            //  没有过期，不做处理
            if (!UserInfoManager.isUserTokenExpired()) {
                AppLog.instance.debug(TAG, "user token is not expire")
                return true
            }

            AppLog.instance.debug(TAG, "user is expired")

            // The request trades the stored refresh token and the current device info for a new
            // token.
            val tokenRequestBuilder = VMTP.TokenRequest.newBuilder()
            tokenRequestBuilder.authType = VMTP.TokenAuthType.REFRESH_TOKEN
            tokenRequestBuilder.token = UserInfoManager.getUserRefreshToken()
            tokenRequestBuilder.device = DeviceInfoManager.fetchProvidedDeviceInfo()
            tokenRequestBuilder.source = VMTP.TokenSource.CLIENT

            try {
                val response: Response<VMTP.TokenResponse> =
                    client.getUserToken(tokenRequestBuilder.build())
                AppLog.instance.debug(TAG, "get user token result $response")
                val data = response.body()
                // A non-2xx status or an empty body counts as failure and leaves the stored user
                // token in place.
                if (!response.isSuccessful || data == null) {
                    AppLog.instance.debug(TAG, "refresh user token fail")
                    return false
                }
                AppLog.instance.debug(TAG, "refresh user token success")

                // An empty token in a successful reply clears the stored user token rather than
                // saving a blank one. Flutter is still notified.
                if (data.token.isNullOrEmpty()) {
                    UserInfoManager.clearUserToken()
                } else {
                    // Expiry is stored as absolute seconds: if the current time is 1,000,000 and
                    // expires is 7200, the saved expiry is 1,007,200.
                    val userToken = UserUidToken(
                        data.userId,
                        data.token,
                        data.refreshToken,
                        Utils.currentTimeSeconds() + data.expires
                    )
                    UserInfoManager.updateUserUidToken(userToken)
                }
                if (updateFlutter) {
                    updateToFlutter()
                }
            } catch (e: Exception) {
                // Network or parsing errors give false so the caller can retry. No stored state
                // has been changed at this point.
                AppLog.instance.debug(TAG, "user is expired exception $e")
                return false
            }

            return true
        }

        /**
         * guest刷新token
         */
        private suspend fun refreshGuestToken(updateFlutter: Boolean): Boolean {
            val client = VNetClient.createService(AccountApi::class.java)
            //  没有过期，不做处理
            if (!UserInfoManager.isDeviceTokenExpired()) {
                AppLog.instance.debug(TAG, "guest token is not expire")
                return true
            }

            try {
                val latestDeviceInfo = DeviceInfoManager.getDeviceInfo()
                // Built from freshly read device info plus the app's package name, with the other
                // fields fixed.
                val deviceInfo = GuestDeviceInfo(
                    latestDeviceInfo.versionCode,
                    AppContext.requireInstance().packageName,
                    latestDeviceInfo.deviceModel,
                    "Android",
                    latestDeviceInfo.osVersion,
                    40,
                    latestDeviceInfo.screenScale,
                    latestDeviceInfo.deviceId,
                    latestDeviceInfo.versionName
                )
                val guestTokenBody = GuestTokenRequestBody(
                    "3", "10", device = deviceInfo
                )
                AppLog.instance.debug(TAG, "start get guest user deviceInfo : $guestTokenBody")

                val responseAuth = client.getGuestToken(guestTokenBody)
                val authResponse = responseAuth.body()

                AppLog.instance.debug(TAG,"get guest token result ${responseAuth.isSuccessful} data ${authResponse}")

                // Only a successful reply with a body replaces the device token. Its numeric
                // fields are converted with toLong before the absolute expiry is computed.
                if (responseAuth.isSuccessful && authResponse != null) {
                    // 更新
                    val guestUser = GuestToken(
                        authResponse.userId.toLong(),
                        authResponse.token,
                        authResponse.refreshToken,
                        Utils.currentTimeSeconds() + authResponse.expires.toLong()
                    )
                    UserInfoManager.updateDeviceToken(guestUser)
                    if (updateFlutter) {
                        updateToFlutter()
                    }
                } else {
                    AppLog.instance.debug(TAG,
                        "get guest failed, code ${responseAuth.code()} message ${responseAuth.message()}"
                    )
                    return false
                }
            } catch (e: Exception) {
                AppLog.instance.debug(TAG, "guest token is expired exception $e")
                return false
            }

            return true
        }

        /**
         * Public entry for guest refreshes. It shares guestMutex with the logged-out branch of
         * refreshTokenGuarded, so the two never run at the same time.
         */
        suspend fun refreshGuestTokenGuarded(updateFlutter: Boolean = true, lock: Boolean = true): Boolean {
            if (!lock) {
                return refreshGuestToken(updateFlutter)
            } else {
                return guestMutex.withLock { refreshGuestToken(updateFlutter) }
            }

        }

        /**
         * Flutter event channels must be used on the main thread, hence the switch to
         * Dispatchers.Main. The sync info map is tagged as an updateToken event and sent as JSON.
         */
        suspend fun updateToFlutter() {
            withContext(Dispatchers.Main) {
                val syncInfo = UserInfoManager.getSyncInfo()
                syncInfo["method"] = "updateToken"
                syncInfo["updateStatus"] = "update"
                FlutterEventChannelStreamHandler.instance.sendEvent(syncInfo.toJson())
            }
        }

        private fun workResult(worker: TokenRefreshWorker): ListenableWorker.Result {
            // runAttemptCount starts at 0, so runs 0 through 3 ask for a retry and the fifth
            // consecutive failing run returns failure.
            if (worker.runAttemptCount > 3) {
                return ListenableWorker.Result.failure()
            }
            return ListenableWorker.Result.retry()
        }
    }

    override suspend fun doWork(): Result {
        AppLog.instance.debug(TAG, "refresh work started")

        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            AppLog.instance.error(TAG, "refresh token $throwable")
            workResult(this)
        }

        // The refresh runs with default locking and Flutter updates. true maps to success and
        // false goes to the retry-or-failure rule in workResult.
        return withContext(exceptionHandler) {
            val result = refreshTokenGuarded()
            if (result) {
                Result.success()
            } else {
                workResult(this@TokenRefreshWorker)
            }
        }
    }
}
