/*
 * Verifies one billing purchase with the backend and reports the outcome on the main thread.
 * Auto-renewing purchases go through the subscription retry path. Other purchases post a
 * PurchaseInfo, built with the uuid stored under the product id, to verifyOrder. Any error code or
 * exception is reported without touching storage.
 */
package com.telraren.dramax.biz.pay

import com.android.billingclient.api.Purchase
import com.telraren.dramax.biz.pay.api.GooglePayApi
import com.telraren.dramax.biz.pay.api.PurchaseInfo
import com.telraren.dramax.infrastructure.vnet.VNetBeanBaseV3
import com.telraren.dramax.infrastructure.vnet.VNetClient
import com.telraren.dramax.log.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun verifyPurchases(purchase:Purchase){
    val api: GooglePayApi = VNetClient.createService(GooglePayApi::class.java)
    try {
        // Indexing throws if products is empty, and the catch below turns that into onApiError.
        val sku = purchase.products[0]
        val uuid = GooglePayClient.getStorage().getString(sku, "")
        AppLog.vLog.i("GooglePayClient", "get uuid $uuid")
        val vNetBeanBaseV3: VNetBeanBaseV3<Long> =
            if (purchase.isAutoRenewing) {
                GooglePayClient.verifySubscriptionWithRetry(api, purchase)
            } else {
                api.verifyOrder(
                    PurchaseInfo(
                        purchase.packageName,
                        sku,
                        purchase.purchaseToken,
                        uuid!!
                    )
                )
            }
        AppLog.vLog.i("GooglePayClient", "getOrderStatus rep : $vNetBeanBaseV3")
        // Only code 200 counts as verified, and any other code passes the whole response to
        // reportApiFailure.
        if (vNetBeanBaseV3.code == 200) {
            // a missing value counts as zero
            val data = vNetBeanBaseV3.data
            // For example, data 5 reports Zero, while null or 0 reports Three.
            if (data != null && data != 0L) {
                withContext(Dispatchers.Main) { reportPayResultZero() }
            } else {
                withContext(Dispatchers.Main) { reportPayResultThree() }
            }
            // This runs only after a 200 reply, so a failed or thrown verification leaves the uuid
            // stored under its product id.
            GooglePayClient.getStorage().remove(sku)
        } else {
            withContext(Dispatchers.Main) { reportApiFailure(vNetBeanBaseV3) }
        }
    } catch (e: Exception) {
        AppLog.vLog.i("GooglePayClient", "api exception $e stack : ${e.stackTrace}")
        withContext(Dispatchers.Main) { reportApiException(e) }
    }
}
