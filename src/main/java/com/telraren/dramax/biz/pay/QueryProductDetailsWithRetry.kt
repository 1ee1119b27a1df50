/*
 * Starts a purchase in several steps. It queries product details, retrying on network errors, and
 * takes the first returned product. It then resolves the offer token for the product type, builds
 * BillingFlowParams and launches the billing flow on the router's current activity. Each early
 * exit calls reportPayResultTwo on the main thread and returns, covering a failed query, an empty
 * result, an unmatched plan and an unknown type. The launch result is only logged, and nothing is
 * returned.
 */
package com.telraren.dramax.biz.pay

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.queryProductDetails
import com.telraren.dramax.infrastructure.passport.UserInfoManager
import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.log.AppLog
import com.telraren.dramax.service.Router
import io.flutter.plugin.common.MethodCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 处理商品详情查询、purchase 流构造与发起的异步主流程。
 * productType: 1 为一次性商品，2 为订阅。
 */
internal suspend fun queryProductDetailsWithRetry(
    params: QueryProductDetailsParams,
    productType: Int,
    call: MethodCall,
    accountId: String?
) {
    // With maxRetries at 3 there are at most two retries: fail, wait 500 ms, fail, wait 1000 ms,
    // fail, then stop. That makes three queries in all, and the doubled 2000 ms delay is never
    // used.
    var retryCount = 0
    val maxRetries = 3
    var retryDelay = 500L

    var queryResult: ProductDetailsResult = queryProductDetailsOnce(params)

    // 网络错误时按指数退避重试
    while (queryResult.billingResult.responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR) {
        retryCount++
        if (retryCount >= maxRetries) {
            AppLog.instance.error("GooglePayClient", "Max retries reached for queryProductDetails after NETWORK_ERROR")
            break
        }
        AppLog.instance.info(
            "GooglePayClient",
            "NETWORK_ERROR on queryProductDetails, retrying in ${retryDelay}ms. Retry count: $retryCount"
        )
        delay(retryDelay)
        retryDelay = retryDelay * 2
        queryResult = queryProductDetailsOnce(params)
    }

    // This check is reached both on success and when retries run out, so any code other than OK,
    // including a final NETWORK_ERROR, ends the flow.
    if (queryResult.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
        withContext(Dispatchers.Main) {
            reportPayResultTwo()
        }
        return
    }

    val productDetailsList = queryResult.productDetailsList

    if (productDetailsList.isNullOrEmpty()) {
        withContext(Dispatchers.Main) {
            reportPayResultTwo()
        }
        return
    }

    // Only the first product is used, even if the params asked for several.
    val productDetails = productDetailsList[0]
    AppLog.instance.debug(
        "GooglePayClient",
        "billingResult size : ${productDetailsList.size} name ${productDetails.name} description ${productDetails.description}"
    )

    val offerToken: String

    when (productType) {
        1 -> {
            // Both !! throw if the product has no one-time offer or token, so productType 1 needs
            // a one-time product.
            offerToken = productDetails.oneTimePurchaseOfferDetails!!.offerToken!!
        }
        2 -> {
            val planId = call.argument<String>("planId")
            AppLog.instance.debug("GooglePayClient", "subscription planId $planId")
            // The call's "planId" argument picks the offer with that base plan id. If there is no
            // match or there are no subscription offers, the flow reports and stops.
            val foundToken = productDetails.subscriptionOfferDetails
                ?.firstOrNull { it.basePlanId == planId }
                ?.offerToken
            if (foundToken == null) {
                withContext(Dispatchers.Main) {
                    reportPayResultTwo()
                }
                return
            }
            offerToken = foundToken
        }
        else -> {
            withContext(Dispatchers.Main) {
                reportPayResultTwo()
            }
            return
        }
    }

    val productDetailsParamsList = listOf(
        BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .setOfferToken(offerToken)
            .build()
    )

    // For one-time products accountId must be non-null, since !! throws. Subscriptions ignore it
    // and use the user id from UserInfoManager, prefixed with TEST_ when env is ".test". They put
    // the non-null "goodsId" argument in the profile id.
    val billingFlowParams = when (productType) {
        1 -> {
            BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(accountId!!)
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()
        }
        2 -> {
            val goodsId = call.argument<String>("goodsId")
            val env = AppContext.requireAppInfo().env()
            AppLog.instance.debug("GooglePayClient", "get goodsId $goodsId env : " + env)
            BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(
                    if (env == ".test") "TEST_${UserInfoManager.getUserId()}"
                    else "${UserInfoManager.getUserId()}"
                )
                .setObfuscatedProfileId(goodsId!!)
                .build()
        }
        else -> {
            withContext(Dispatchers.Main) {
                reportPayResultTwo()
            }
            return
        }
    }

    // Router's currentActivity is passed directly to launchBillingFlow, and the response code is
    // only logged.
    val billingResult = GooglePayClient.billingClient.launchBillingFlow(Router.getInstance().currentActivity, billingFlowParams)
    AppLog.instance.debug(
        "GooglePayClient",
        "launchBillingFlow result responseCode : ${billingResult.responseCode} debugMessage : ${billingResult.debugMessage} "
    )
}

/**
 * A single query, used for the first attempt and for each retry.
 */
private suspend fun queryProductDetailsOnce(params: QueryProductDetailsParams): ProductDetailsResult {
    return GooglePayClient.billingClient.queryProductDetails(params)
}
