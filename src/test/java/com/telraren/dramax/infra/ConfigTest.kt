/*
 * Checks the device configuration worker and the app config cache against the mock server. Before
 * each test, start-up requests are settled and then a guest token valid for an hour is set. The
 * worker sends a protobuf request, stores vendor keys and an absolute expiry in its own MMKV
 * store, and sends nothing again before that expiry. requestAppConfig answers from its cache
 * unless it is forced.
 */
package com.telraren.dramax.infra

import com.telraren.dramax.AppConfigManager
import com.telraren.dramax.account.ConfigRefreshWorker
import com.telraren.dramax.infrastructure.passport.GuestToken
import com.telraren.dramax.infrastructure.passport.UserInfoManager
import com.telraren.dramax.model.VMTP
import com.telraren.dramax.support.ApiServer
import com.telraren.dramax.support.AppRunner
import com.tencent.mmkv.MMKV
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppRunner::class)
class ConfigTest {
    @get:Rule val api = ApiServer()

    @Before
    fun validToken() {
        // Settled before the token is set, so the start-up requests are drained from api before
        // the test makes its own.
        settle(api)
        UserInfoManager.updateDeviceToken(GuestToken(5, "g5", "r5", nowSeconds() + 3600))
    }

    @Test
    fun deviceConfigurationStoredAndSkippedUntilItExpires() {
        val path = "/rest/v1/configuration/device"
        val configuration = VMTP.DeviceConfiguration.newBuilder().putVendorKeys("pangle", "k1")
        api.answer = {
            if (it.path == path) proto(VMTP.DeviceConfigurationResponse.newBuilder().setConfiguration(configuration).setExpires(600).build())
            else MockResponse().setResponseCode(404)
        }
        // doWork is suspending, so offMain runs it on another thread while the main looper keeps
        // going.
        offMain { ConfigRefreshWorker.doWork() }
        val sent = VMTP.DeviceConfigurationRequest.parseFrom(api.takeRequest(path).body.readByteArray())
        assertEquals(VMTP.Platform.ANDROID, sent.device.platform)
        val store = MMKV.mmkvWithID("mmkv.id.device.config")
        assertEquals("k1", store.getString("vendor-keys.pangle", null))
        // The expiry is stored as absolute seconds, now + 600, checked within 5 s.
        assertTrue(Math.abs(store.getLong("configuration-expires", 0) - (nowSeconds() + 600)) <= 5)

        // A second run before the expiry sends no request, so none is queued for the path.
        offMain { ConfigRefreshWorker.doWork() }
        assertTrue(api.pending().none { it.path == path })
    }

    @Test
    fun appConfigFromCacheUnlessForced() {
        var icon = "a"
        api.answer = {
            if (it.path == "/rest/v1/app/config") json("""{"code":0,"data":{"shareIcon":"$icon"}}""")
            else MockResponse().setResponseCode(404)
        }
        // Starts from an empty cached string, so the first call goes to the server and gets "a".
        MMKV.defaultMMKV().putString("key.cache.app.config", "")
        assertEquals("a", offMain { AppConfigManager.requestAppConfig() }?.shareIcon)
        icon = "b"
        // The server now says "b". The plain call keeps "a", the forced call fetches "b", and the
        // next plain call reads "b" from the refreshed cache.
        assertEquals("a", offMain { AppConfigManager.requestAppConfig() }?.shareIcon)
        assertEquals("b", offMain { AppConfigManager.requestAppConfig(true) }?.shareIcon)
        assertEquals("b", offMain { AppConfigManager.requestAppConfig() }?.shareIcon)
    }
}
