package com.telraren.dramax.biz.pay

import com.android.billingclient.api.Purchase
import com.telraren.dramax.biz.pay.api.GooglePayApi
import com.telraren.dramax.biz.pay.api.PurchaseInfo
import com.telraren.dramax.infrastructure.vnet.VNetBeanBaseV3
import com.telraren.dramax.infrastructure.vnet.VNetClient
import com.telraren.dramax.log.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Verifies one purchase with the server and reports the result through callbacks on the main
 * thread. Any exception ends in onApiError.
 */
internal suspend fun verifyPurchases(purchase:Purchase){
    val api: GooglePayApi = VNetClient.createService(GooglePayApi::class.java)
    try {
        // Indexing throws if c() is empty, and the catch below turns that into onApiError.
        val sku = purchase.c()[0]
        val uuid = GooglePayClient.uuidStore().getString(sku, "")
        AppLog.vLog.i("GooglePayClient", "get uuid $uuid")
        val vNetBeanBaseV3: VNetBeanBaseV3<Long> =
            if (purchase.g()) {
                GooglePayClient.verifySubscriptionPurchase(api, purchase)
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
        if (vNetBeanBaseV3.code == 200) {
            // a missing value counts as zero
            val data = vNetBeanBaseV3.data
            if (data != null && data != 0L) {
                withContext(Dispatchers.Main) { onOrderConfirmed() }
            } else {
                withContext(Dispatchers.Main) { onOrderPending() }
            }
            // This runs only on code 200, so a failed or thrown verification keeps the stored
            // uuid.
            GooglePayClient.uuidStore().remove(sku)
        } else {
            withContext(Dispatchers.Main) { onOrderFailed(vNetBeanBaseV3) }
        }
    } catch (e: Exception) {
        AppLog.vLog.i("GooglePayClient", "api exception $e stack : ${e.stackTrace}")
        withContext(Dispatchers.Main) { onApiError(e) }
    }
}
