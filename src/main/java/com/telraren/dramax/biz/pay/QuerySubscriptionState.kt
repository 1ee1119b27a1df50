/*
 * Answers a Flutter method-channel call with one integer for the subscription state. It loads
 * subscription purchases from the billing client, asks the app server about each purchased token,
 * and folds the answers into 1, 0 or 2. Every reply is posted on the main dispatcher, once per
 * path.
 */
package com.telraren.dramax.biz.pay

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchasesAsync
import com.telraren.dramax.biz.pay.api.CheckSubscriptionResult
import com.telraren.dramax.biz.pay.api.GooglePayApi
import com.telraren.dramax.biz.pay.api.SubscriptionInfo
import com.telraren.dramax.infrastructure.vnet.VNetBeanBaseV3
import com.telraren.dramax.infrastructure.vnet.VNetClient
import com.telraren.dramax.log.AppLog
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun querySubscriptionState(result: MethodChannel.Result){
    // 查询订阅购买
    val queryPurchaseParams = QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.SUBS) // 查询订阅类型
        .build()

    val billingResult = GooglePayClient.billingClient.queryPurchasesAsync(queryPurchaseParams)
    if (billingResult.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
        AppLog.instance.e(
            "GooglePayClient", "queryPurchasesAsync failed: ${billingResult.billingResult.debugMessage}")
        // A failed billing query replies 0, the same value a failed server check produces, so
        // Flutter cannot tell the two apart.
        withContext(Dispatchers.Main) {
            result.success(0)
        }
        return
    }
    val purchaseList = billingResult.purchasesList
    if (purchaseList.isEmpty()) {
        AppLog.instance.info("GooglePayClient", "getSubscriptionState: No subscriptions found")
        withContext(Dispatchers.Main) {
            replyWithCodeTwo(result)
        }
        return
    }
    // 采用“任一活跃即活跃，否则任一过期即过期，否则无订阅”的聚合策略。
    var hasActive = false
    var hasExpired = false
    for (purchase in purchaseList) {
        val purchaseToken = purchase.purchaseToken
        // Purchases in other states, such as pending, set no flag, so if all of them are skipped
        // the result is 2.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // 调用服务器 api 检查是否为有效订阅
            try {
                val apiService = VNetClient.instance.createService(GooglePayApi::class.java)
                val subscriptionInfo = SubscriptionInfo(purchaseToken)
                val beanBase = apiService.checkSubscription(subscriptionInfo) as VNetBeanBaseV3<CheckSubscriptionResult>
                AppLog.instance.info("GooglePayClient", "checkSubscription result for ${purchase.products} : $beanBase")
                // A 200 answer with any non-active state sets neither flag, so such a purchase on
                // its own yields 2.
                if (beanBase.code == 200 && beanBase.data != null) {
                    // This local result shadows the channel parameter only inside this block; the
                    // final reply still uses the parameter.
                    val result = beanBase.data!!
                    if (result.subscriptionState == "SUBSCRIPTION_STATE_ACTIVE") {
                        hasActive = true
                        // The first active answer stops the loop, since no later answer can
                        // outrank 1.
                        break
                    }
                    // 其他状态非活跃，继续检查其他订阅
                } else {
                    hasExpired = true
                }
            } catch (e: Exception) {
                AppLog.instance.e("GooglePayClient", "checkSubscription api error : $e")
                // 网络或解析错误，作为无效订阅处理
                hasExpired = true
            }
        }
    }
    // Example: answers [non-200, active] set hasExpired and then hasActive, giving 1; a lone
    // non-200 answer gives 0.
    val finalState = when {
        hasActive -> 1
        hasExpired -> 0
        else -> 2
    }
    AppLog.instance.info("GooglePayClient", "check finalState $finalState")
    withContext(Dispatchers.Main) {
        replyWithCode(result, finalState)
    }
}
