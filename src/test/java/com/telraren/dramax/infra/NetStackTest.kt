/*
 * Tests the shared Retrofit stack of VNetClient against the mock server. Before each test,
 * start-up requests are settled and a valid guest token is set. It checks the headers added to
 * protobuf and JSON requests, and that requests still go out when no time server answers. It
 * checks that 429 and 504 answers are retried up to three times while 500 is not. It also checks
 * that a response's Cache-Control reaches the caller as the largest max-age.
 */
package com.telraren.dramax.infra

import com.telraren.dramax.account.api.AccountApi
import com.telraren.dramax.biz.main.api.HomeApi
import com.telraren.dramax.infrastructure.passport.GuestToken
import com.telraren.dramax.infrastructure.passport.UserInfoManager
import com.telraren.dramax.infrastructure.vbase.DeviceInfoManager
import com.telraren.dramax.infrastructure.vbase.autotime.AutoTime
import com.telraren.dramax.infrastructure.vnet.VNetClient
import com.telraren.dramax.model.VMTP
import com.telraren.dramax.support.ApiServer
import com.telraren.dramax.support.AppRunner
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppRunner::class)
class NetStackTest {
    @get:Rule val api = ApiServer()

    /**
     * A getter, so each use creates a new service from the current client.
     */
    private val home get() = VNetClient.createService(HomeApi::class.java)

    @Before
    fun validToken() {
        settle(api)
        UserInfoManager.updateDeviceToken(GuestToken(5, "g5", "r5", nowSeconds() + 3600))
    }

    @Test
    fun commonHeadersWithoutATimeServer() {
        AutoTime.init()
        // Every path gets an empty 200; only the request headers are checked.
        api.answer = { MockResponse() }
        offMain { VNetClient.createService(AccountApi::class.java).updateDeviceConfiguration(VMTP.DeviceConfigurationRequest.getDefaultInstance()) }
        val proto = api.takeRequest("/rest/v1/configuration/device")
        assertEquals("application/x-protobuf", proto.getHeader("Content-Type"))
        // Content-CompatType is not sent on this protobuf request.
        assertNull(proto.getHeader("Content-CompatType"))
        assertEquals("application/x-protobuf", proto.getHeader("Accept"))
        // The offset is sent as +hh:mm or -hh:mm.
        assertTrue(proto.getHeader("x-timezone")!!.matches(Regex("[+-]\\d\\d:\\d\\d")))
        assertEquals("1.20.0+3520.e2a4346", proto.getHeader("X-API-VERSION"))
        assertEquals(DeviceInfoManager.getDeviceInfo().userAgent, proto.getHeader("User-Agent"))
        assertEquals("g5", proto.getHeader("token"))

        api.answer = { json("{}") }
        offMain { home.getAppConfig() }
        assertEquals("application/json", api.takeRequest("/rest/v1/app/config").getHeader("Accept"))
        // no time server is reachable here: the check failed and the requests went on
        assertFalse(AutoTime.isInitSuccess())
    }

    @Test
    fun rateLimitAndGatewayTimeoutRetriedThreeTimesAtMost() {
        // Each pair lists the status codes in order, with the last one repeating, and the number
        // of requests expected. 429 every time gives 1 + 3 retries = 4. 504 then 200 stops at the
        // second request. 500 is not retried, so 1.
        for ((codes, sent) in listOf(listOf(429) to 4, listOf(504, 200) to 2, listOf(500) to 1)) {
            val count = AtomicInteger()
            api.answer = {
                if (it.path == "/rest/v1/app/config") {
                    // count picks the next code and counts the requests; minOf holds it at the
                    // last code.
                    MockResponse().setResponseCode(codes[minOf(count.getAndIncrement(), codes.size - 1)]).setBody("{}")
                } else MockResponse().setResponseCode(404)
            }
            // Whether retried or not, the caller gets the last code in the list.
            assertEquals(codes.last(), offMain { home.getAppConfig() }.code())
            assertEquals(sent, count.get())
        }
    }

    @Test
    fun maxAgeResponseSetsTheCacheLifetime() {
        // The server says no-store, yet the caller sees max-age set to Int.MAX_VALUE.
        api.answer = { json("[]").setHeader("Cache-Control", "no-store") }
        val response = offMain { home.getBannerList() }
        assertEquals("max-age=2147483647", response.headers()["Cache-Control"])
    }
}
