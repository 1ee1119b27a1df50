/*
 * Bridges Google Play Billing to Flutter through one singleton that listens to billing events. It
 * connects once, answers Flutter method calls for product details, subscription state and
 * purchases, and reports purchase outcomes as JSON maps on an event channel. init must run before
 * onMethodCall, because billingClient is lateinit. Purchases can come from the purchase flow
 * (onPurchasesUpdated) or from the startup query of owned in-app items (onQueryPurchasesResponse),
 * and both paths go through verifyPurchases. The MMKV store holds the app account token, keyed by
 * product id.
 */
package com.telraren.dramax.biz.pay

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.telraren.dramax.biz.pay.api.GooglePayApi
import com.telraren.dramax.biz.pay.api.SubscriptionInfo
import com.telraren.dramax.flutter.FlutterEventChannelStreamHandler
import com.telraren.dramax.infrastructure.vbase.toJson
import com.telraren.dramax.infrastructure.vnet.VNetBeanBaseV3
import com.telraren.dramax.log.AppLog
import com.tencent.mmkv.MMKV
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Currency
import java.util.Locale

object GooglePayClient : PurchasesUpdatedListener, PurchasesResponseListener {
    val instance get() = this

    /**
     * Set only in init; reading it before then throws UninitializedPropertyAccessException.
     */
    internal lateinit var billingClient: BillingClient
    /**
     * Created when the object is first touched, so MMKV must already be initialized by that point.
     */
    private val paymentStorage: MMKV = MMKV.mmkvWithID("payment_data_storage")

    fun getStorage(): MMKV {
        return this.paymentStorage
    }

    /**
     * Falls back to the raw code when Currency rejects it, so an unknown code such as "XYZ" comes
     * back as "XYZ".
     */
    fun getCurrencySymbol(currencyCode: String): String {
        return try {
            Currency.getInstance(currencyCode).getSymbol(Locale.getDefault())
        } catch (e: IllegalArgumentException) {
            currencyCode
        }
    }

    fun init(context: Context) {
        val builder = BillingClient.newBuilder(context)
        this.billingClient =
            builder.setListener(this).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).enableAutoServiceReconnection().build()
        // The connection is asynchronous, so the "init..." log below is written before setup
        // finishes.
        this.billingClient.startConnection(
            object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // Zero is BillingResponseCode.OK. Only on success are owned purchases queried,
                    // and only for the "inapp" type; the answer arrives in
                    // onQueryPurchasesResponse.
                    if (billingResult.responseCode == 0) {
                        AppLog.debug("GooglePayClient", "billing client connected")
                        val params =
                            QueryPurchasesParams.newBuilder().setProductType("inapp").build()
                        billingClient.queryPurchasesAsync(params, this@GooglePayClient)
                    }
                }

                override fun onBillingServiceDisconnected() {
                    AppLog.debug("GooglePayClient", "billing client disconnected")
                }
            }
        )
        AppLog.debug("GooglePayClient", "init...")
    }

    /**
     * Returns true when this object takes the call and false for a null or unknown method name, so
     * the caller can route that call elsewhere.
     */
    fun onMethodCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        when (call.method ?: return false) {
            "androidQueryProductsInfos" -> {
                AppLog.debug("GooglePayClient", "androidQueryProductsInfos method call args ${call.arguments}")
                val productIds = call.argument<List<String>>("productIds")
                val purchaseType = call.argument<Int>("type")
                AppLog.debug("GooglePayClient", "productIds $productIds")
                // Type 1 maps to INAPP and 2 to SUBS. Any other value, including a missing one,
                // throws out of onMethodCall without answering result.
                val productType = when (purchaseType) {
                    1 -> BillingClient.ProductType.INAPP
                    2 -> BillingClient.ProductType.SUBS
                    else -> {
                        throw Exception("not found product type")
                    }
                }
                val productList = productIds?.map { id ->
                    QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(productType)
                        .build()
                }
                // A null or empty id list is answered at once with an empty JSON list, and no
                // billing query is made.
                if (productList.isNullOrEmpty()) {
                    result.success(emptyList<Any>().toJson())
                } else {
                    val productDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
                    // The Flutter result is handed to the coroutine and answered from there, on a
                    // background dispatcher.
                    CoroutineScope(Dispatchers.Default).launch {
                        queryAndroidProductDetails(productDetailsParams, purchaseType, result)
                    }
                }
                return true
            }

            "getSubscriptionState" -> {
                CoroutineScope(Dispatchers.Default).launch {
                    querySubscriptionState(result)
                }
                return true
            }

            "androidNativePurchase" -> {
                AppLog.debug("GooglePayClient", "androidNativePurchase method call args ${call.arguments}")
                val planId = call.argument<String>("productId")
                val appAccountToken = call.argument<String>("appAccountToken")
                val purchaseType = call.argument<Int>("purchaseType")
                // Unlike the product query, an unsupported type here is reported as a payResult 2
                // event and returns true instead of throwing.
                val productType = when (purchaseType) {
                    1 -> BillingClient.ProductType.INAPP
                    2 -> BillingClient.ProductType.SUBS
                    else -> {
                        val errorMap = HashMap<String, Any>()
                        errorMap["method"] = "nativeAndroidPay"
                        errorMap["payResult"] = 2
                        errorMap["errorMessage"] = "purchaseType not supported"
                        FlutterEventChannelStreamHandler.sendEvent(errorMap.toJson())
                        return true
                    }
                }
                // planId!! throws if the call has no "productId" argument.
                val productList = listOf(
                    QueryProductDetailsParams.Product.newBuilder().setProductId(planId!!).setProductType(productType)
                        .build()
                )
                val productDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
                // The token is saved before the purchase flow starts, keyed by product id, so a
                // later request for the same product overwrites it.
                paymentStorage.putString(planId, appAccountToken)
                CoroutineScope(Dispatchers.Default).launch {
                    queryProductDetailsWithRetry(productDetailsParams, purchaseType, call, appAccountToken)
                }
                return true
            }
        }
        return false
    }

    /**
     * Launches one independent coroutine per purchase, so verifications run concurrently in no
     * fixed order. The fully qualified name calls the package-level function rather than this
     * method.
     */
    private fun verifyPurchases(purchases: List<Purchase>) {
        for (purchase in purchases) {
            CoroutineScope(Dispatchers.Default).launch {
                com.telraren.dramax.biz.pay.verifyPurchases(purchase)
            }
        }
    }

    /**
     * Makes at most three attempts. Attempt 1 fails and waits 500 ms, attempt 2 fails and waits
     * 1000 ms, and a third failure is logged and rethrown. Any Exception counts as retryable.
     */
    internal suspend fun verifySubscriptionWithRetry(
        api: GooglePayApi,
        purchase: Purchase
    ): VNetBeanBaseV3<Long> {
        var retryCount = 0
        var delayMilliSec = 500L

        while (true) {
            try {
                return api.verifySubscription(SubscriptionInfo(purchase.purchaseToken))
            } catch (e: Exception) {
                retryCount++
                if (retryCount >= 3) {
                    AppLog.error(
                        "GooglePayClient", "Max retries reached for verifySubscription. Last error: ${e.message}"
                    )
                    throw e
                }
                AppLog.warn(
                    "GooglePayClient", "NETWORK_ERROR on verifySubscription, retrying in ${delayMilliSec}ms. Retry count: $retryCount"
                )
                kotlinx.coroutines.delay(delayMilliSec)
                delayMilliSec *= 2
            }
        }
    }

    /**
     * The Flutter event carries payResult 1 for a user cancel and 2 for every other failure.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        AppLog.debug(
            "GooglePayClient", "responseCode ${billingResult.responseCode} purchases size ${purchases?.size}"
        )
        val responseCode = billingResult.responseCode
        when {
            // OK with a null purchase list does not match here and falls to the failure branch
            // below.
            responseCode == BillingResponseCode.OK && purchases != null -> {
                verifyPurchases(purchases)
            }

            responseCode == BillingResponseCode.USER_CANCELED -> {
                // Events are sent on the main dispatcher.
                CoroutineScope(Dispatchers.Main).launch {
                    val data = mapOf(
                        "method" to "nativeAndroidPay", "payResult" to 1, "errorMessage" to ""
                    ).toJson()
                    FlutterEventChannelStreamHandler.sendEvent(data)
                }
            }

            else -> {
                CoroutineScope(Dispatchers.Main).launch {
                    val data = mapOf(
                        "method" to "nativeAndroidPay", "payResult" to 2, "errorMessage" to ""
                    ).toJson()
                    FlutterEventChannelStreamHandler.sendEvent(data)
                }
            }
        }
    }

    /**
     * The result code is not checked, so whatever purchase list arrives is passed straight to
     * verification.
     */
    override fun onQueryPurchasesResponse(
        result: BillingResult, purchases: MutableList<Purchase>
    ) {
        AppLog.debug(
            "GooglePayClient", "onQueryPurchasesResponse result $result purchases size ${purchases.size}"
        )
        verifyPurchases(purchases)
    }
}
