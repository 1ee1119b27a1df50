/*
 * Tests the token refresh worker and its guarded refresh calls against the mock server. A
 * logged-out worker fetches a guest token by JSON, stores the token, user id and expiry, sends
 * Flutter an updateToken event, and logs the update without the token values. A user token with
 * under five minutes left is refreshed by protobuf, and a reply with no token logs the user out. A
 * failing worker retries until its fourth retry. Concurrent refreshes reach the server one at a
 * time. Requests pick up a guest token, or send an empty one, depending on the API method.
 */
package com.telraren.dramax.infra

import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker.Result
import androidx.work.ProgressUpdater
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import com.telraren.dramax.account.TokenRefreshWorker
import com.telraren.dramax.account.api.AccountApi
import com.telraren.dramax.biz.main.api.HomeApi
import com.telraren.dramax.infrastructure.passport.UserInfoManager
import com.telraren.dramax.infrastructure.passport.VpLog
import com.telraren.dramax.infrastructure.passport.UserUidToken
import com.telraren.dramax.infrastructure.vlog.VLogConfig
import com.telraren.dramax.infrastructure.vlog.core.VLogCore
import com.telraren.dramax.infrastructure.vnet.VNetClient
import com.telraren.dramax.model.VMTP
import com.telraren.dramax.support.ApiServer
import com.telraren.dramax.support.AppRunner
import com.telraren.dramax.support.Dart
import com.tencent.mmkv.MMKV
import java.io.File
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppRunner::class)
class TokenRefreshTest {
    @get:Rule val api = ApiServer()

    /**
     * A guest token reply in which every value is a string; the tests read g1, gr1 and 42 back
     * from it.
     */
    private val guest = """{"expires":"3600","token":"g1","refreshToken":"gr1","userId":"42"}"""

    /**
     * Builds a worker by hand, so doWork can be called directly with the given runAttemptCount.
     * The progress and foreground updaters throw if they are ever called.
     */
    private fun worker(attempt: Int): TokenRefreshWorker {
        val app = RuntimeEnvironment.getApplication()
        val work = WorkManagerImpl.getInstance(app)
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), attempt, 0,
            work.configuration.executor, work.workTaskExecutor, work.configuration.workerFactory,
            ProgressUpdater { _, _, _ -> error("unused") }, ForegroundUpdater { _, _, _ -> error("unused") },
        )
        return TokenRefreshWorker(app, params)
    }

    /**
     * The stored expiry is absolute seconds, checked within 5 s of now plus the lifetime.
     */
    private fun expiresAround(key: String, seconds: Long) =
        assertTrue(Math.abs(MMKV.defaultMMKV().getLong(key, 0) - (nowSeconds() + seconds)) <= 5)

    @Test
    fun loggedOutWorkerFetchesGuestTokenByJson() {
        settle(api)
        val dart = Dart().listen()
        api.answer = { if (it.path == "/rest/v1/token") json(guest) else MockResponse().setResponseCode(404) }

        assertEquals(Result.success(), offMain { worker(0).doWork() })

        val body = JSONObject(api.takeRequest("/rest/v1/token").body.readUtf8())
        // authType and source are sent as strings, and the device carries the app's bundle id.
        assertEquals("3", body["authType"])
        assertEquals("10", body["source"])
        assertEquals("com.telraren.dramax", body.getJSONObject("device")["bundle"])
        assertEquals("g1", UserInfoManager.getDeviceToken())
        assertEquals(42L, UserInfoManager.getUserId())
        expiresAround("key_guest_token_expires", 3600)
        Dart.waitFor { dart.events("updateToken").isNotEmpty() }
        // the passport log (in the folder of the JVM's first app, as its logger is made once)
        // tells of the update but keeps the tokens out
        val config = VLogCore::class.java.getDeclaredField("config").apply { isAccessible = true }.get(VpLog.core) as VLogConfig
        // The log file name carries today's date.
        val log = File(config.modulePath, "passport-log_${LocalDate.now()}.txt")
        Dart.waitFor { log.exists() && "updateDeviceToken" in log.readText() }
        assertFalse(log.readText().let { "g1" in it || "gr1" in it })
    }

    @Test
    fun expiredUserTokenRefreshedByProtobufAndEmptyTokenClearsIt() {
        settle(api)
        // less than five minutes left counts as expired
        UserInfoManager.updateUserUidToken(UserUidToken(7, "u1", "ur1", nowSeconds() + 290))
        // The reply gives u2 with refresh token ur2 and a lifetime of 3600 s.
        var answer = VMTP.TokenResponse.newBuilder().setUserId(7).setToken("u2").setRefreshToken("ur2").setExpires(3600).build()
        api.answer = { if (it.path == "/rest/v1/token") proto(answer) else MockResponse().setResponseCode(404) }

        assertTrue(offMain { TokenRefreshWorker.refreshTokenGuarded(updateFlutter = false) })
        val request = api.takeRequest("/rest/v1/token")
        assertEquals("application/x-protobuf", request.getHeader("Content-Type"))
        // The request body is protobuf; it sends the refresh token ur1, not the token u1.
        val sent = VMTP.TokenRequest.parseFrom(request.body.readByteArray())
        assertEquals(VMTP.TokenAuthType.REFRESH_TOKEN, sent.authType)
        assertEquals("ur1", sent.token)
        assertEquals(VMTP.Platform.ANDROID, sent.device.platform)
        assertEquals("u2", UserInfoManager.getUserToken())
        expiresAround("key_user_token_expires", 3600)

        // a token with more than five minutes left is kept
        assertTrue(offMain { TokenRefreshWorker.refreshTokenGuarded(updateFlutter = false) })
        // With 3600 s left, well over 300, no token request was made.
        assertTrue(api.pending().none { it.path == "/rest/v1/token" })

        // An already expired token, then a reply with no token. The refresh still returns true,
        // and the user is logged out.
        UserInfoManager.updateUserUidToken(UserUidToken(7, "u2", "ur2", nowSeconds() - 1))
        answer = VMTP.TokenResponse.newBuilder().setUserId(7).setExpires(3600).build()
        assertTrue(offMain { TokenRefreshWorker.refreshTokenGuarded(updateFlutter = false) })
        assertFalse(UserInfoManager.isUserLoggedIn())
    }

    @Test
    fun workerRetriesUntilItsFourthRetryThenFails() {
        settle(api)
        api.answer = { MockResponse().setResponseCode(500) }
        // runAttemptCount 0 and 3 still retry; at 4 the worker gives up with failure.
        assertEquals(Result.retry(), offMain { worker(0).doWork() })
        assertEquals(Result.retry(), offMain { worker(3).doWork() })
        assertEquals(Result.failure(), offMain { worker(4).doWork() })
    }

    @Test
    fun concurrentRefreshesAreSerialised() {
        settle(api)
        // inFlight counts the token requests the server handles at once, and most keeps the
        // highest count seen.
        val inFlight = AtomicInteger()
        val most = AtomicInteger()
        api.answer = {
            if (it.path == "/rest/v1/token") {
                most.accumulateAndGet(inFlight.incrementAndGet(), ::maxOf)
                // The 300 ms pause gives overlapping refreshes time to meet at the server if they
                // were not serialised.
                Thread.sleep(300)
                inFlight.decrementAndGet()
                json(guest)
            } else MockResponse().setResponseCode(404)
        }
        // Three refreshes start at once on the IO pool: two guest refreshes and one token refresh.
        val results = offMain {
            coroutineScope {
                listOf(
                    async(Dispatchers.IO) { TokenRefreshWorker.refreshGuestTokenGuarded(updateFlutter = false) },
                    async(Dispatchers.IO) { TokenRefreshWorker.refreshTokenGuarded(updateFlutter = false) },
                    async(Dispatchers.IO) { TokenRefreshWorker.refreshGuestTokenGuarded(updateFlutter = false) },
                ).awaitAll()
            }
        }
        assertEquals(listOf(true, true, true), results)
        // Never more than one token request was in flight, so the guarded refreshes shut each
        // other out.
        assertEquals(1, most.get())
    }

    @Test
    fun retryInterceptorAsksTheNetConfigForTokens() {
        settle(api)
        // token is read inside the answer, so changing it changes the guest token served next.
        var token = "g1"
        api.answer = {
            if (it.path == "/rest/v1/token") json(guest.replace("g1", token)) else MockResponse().setResponseCode(404)
        }
        val accounts = VNetClient.createService(AccountApi::class.java)

        // With the guest token cleared, a request that needs one has to fetch it first.
        UserInfoManager.clearGuestToken()
        // runCatching discards the call's outcome; only the headers sent matter.
        offMain { runCatching { accounts.updateDeviceConfiguration(VMTP.DeviceConfigurationRequest.getDefaultInstance()) } }
        // The token header is sent with an empty value rather than left out.
        assertEquals("", api.takeRequest("/rest/v1/configuration/device").getHeader("token")) // IgnoreToken
        offMain { runCatching { accounts.sendSms(VMTP.ValidatorSMSRequest.getDefaultInstance()) } }
        // The SMS call fetched g1 along the way and sent it.
        assertEquals("g1", api.takeRequest("/rest/v1/validator/sms").getHeader("token")) // NeedDeviceToken

        UserInfoManager.clearGuestToken()
        token = "g2"
        // After the guest token is cleared again and the server serves g2, a fresh HomeApi service
        // fetches it and sends g2 with the app config request.
        offMain { runCatching { VNetClient.createService(HomeApi::class.java).getAppConfig() } }
        assertEquals("g2", api.takeRequest("/rest/v1/app/config").getHeader("token"))
    }
}
