package com.telraren.dramax.pay

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.telraren.dramax.biz.pay.GooglePayClient
import com.telraren.dramax.support.ApiServer
import com.telraren.dramax.support.AppRunner
import com.telraren.dramax.support.Dart
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppRunner::class)
class PayTest {
    @get:Rule val api = ApiServer()

    private val dart = Dart().listen()
    private val store get() = GooglePayClient.getStorage()

    private fun purchase(product: String, token: String, renewing: Boolean = false) = Purchase(
        """{"packageName":"com.telraren.dramax","productId":"$product","purchaseToken":"$token","purchaseState":1,"autoRenewing":$renewing}""",
        "signature"
    )

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    /** Runs [action] and waits for the next nativeAndroidPay event. */
    private fun payEvent(action: () -> Unit): JSONObject {
        val before = dart.events("nativeAndroidPay").size
        action()
        Dart.waitFor(20) { dart.events("nativeAndroidPay").size > before }
        return JSONObject(dart.events("nativeAndroidPay").last())
    }

    private fun updated(vararg purchases: Purchase, code: Int = BillingResponseCode.OK) = payEvent {
        GooglePayClient.onPurchasesUpdated(result(code), purchases.toMutableList())
    }

    private fun envelope(body: String) = MockResponse().setBody(body)

    @Test
    fun purchaseIsVerifiedWithServerAndReported() {
        api.answer = { envelope("""{"code":200,"data":1}""") }
        // No Play Store in the host: the product query fails, but the account token is kept.
        val failed = payEvent {
            dart.send("androidNativePurchase", mapOf("productId" to "coins_100", "appAccountToken" to "acc-1", "purchaseType" to 1))
        }
        assertEquals(2, failed.getInt("payResult"))
        assertEquals("acc-1", store.getString("coins_100", ""))

        val confirmed = updated(purchase("coins_100", "tok-1"))
        val body = JSONObject(api.takeRequest("/rest/v2/interaction/order/callback/google").body.readUtf8())
        assertEquals("coins_100", body.getString("productId"))
        assertEquals("tok-1", body.getString("purchaseToken"))
        assertEquals("acc-1", body.getString("uuid"))
        assertEquals(0, confirmed.getInt("payResult"))
        Dart.waitFor { store.getString("coins_100", "") == "" }
    }

    @Test
    fun verificationOutcomesAndBillingCodes() {
        // Pending (data 0), for a purchase found by the start-up query: the token goes on any 200.
        store.putString("gem_1", "acc-2")
        api.answer = { envelope("""{"code":200,"data":0}""") }
        val pending = payEvent { GooglePayClient.onQueryPurchasesResponse(result(BillingResponseCode.OK), mutableListOf(purchase("gem_1", "t1"))) }
        assertEquals(3, pending.getInt("payResult"))
        Dart.waitFor { store.getString("gem_1", "") == "" }

        // The server refuses: its code and message are reported, the token stays.
        store.putString("gem_2", "acc-3")
        api.answer = { envelope("""{"code":4001,"message":"used token"}""") }
        val refused = updated(purchase("gem_2", "t2"))
        assertEquals(2, refused.getInt("payResult"))
        assertEquals("api fail code : 4001 msg : used token", refused.getString("errorMessage"))
        assertEquals("acc-3", store.getString("gem_2", ""))

        // The call fails: the exception's message is reported.
        api.answer = { MockResponse().setResponseCode(500) }
        val broken = updated(purchase("gem_2", "t3"))
        assertEquals(2, broken.getInt("payResult"))
        assertTrue(broken.getString("errorMessage"), broken.getString("errorMessage").startsWith("api exception : HTTP 500"))

        assertEquals(1, updated(code = BillingResponseCode.USER_CANCELED).getInt("payResult"))
        assertEquals(2, updated(code = BillingResponseCode.ERROR).getInt("payResult"))
    }

    @Test
    fun subscriptionIsVerifiedWithRetries() {
        val path = "/rest/v2/interaction/order/callback/google-subscription"
        val calls = AtomicInteger()
        var failures = 2
        api.answer = {
            if (it.path == path && calls.incrementAndGet() <= failures) MockResponse().setResponseCode(500)
            else envelope("""{"code":200,"data":7}""")
        }
        assertEquals(0, updated(purchase("vip_month", "sub-1", renewing = true)).getInt("payResult"))
        assertEquals(3, calls.get())
        assertEquals("sub-1", JSONObject(api.takeRequest(path).body.readUtf8()).getString("purchaseToken"))

        // Three failures in a row: it gives up with the last exception.
        calls.set(0)
        failures = 3
        val given = updated(purchase("vip_month", "sub-2", renewing = true))
        assertEquals(2, given.getInt("payResult"))
        assertEquals(3, calls.get())
    }

    @Test
    fun methodCallsAnswerWhatTheHostsBillingAllows() {
        // The billing service is not there: the subscription query fails (0), no product details.
        assertEquals(0, dart.call("getSubscriptionState", null, 20))
        assertEquals("[]", dart.call("androidQueryProductsInfos", mapOf("productIds" to listOf("vip"), "type" to 2), 20))

        val unsupported = payEvent {
            dart.send("androidNativePurchase", mapOf("productId" to "x", "appAccountToken" to "a", "purchaseType" to 3))
        }
        assertEquals(2, unsupported.getInt("payResult"))
        assertEquals("purchaseType not supported", unsupported.getString("errorMessage"))
    }
}
