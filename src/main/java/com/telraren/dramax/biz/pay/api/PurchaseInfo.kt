/*
 * Body sent to verifyOrder with the package, product, purchase token and stored uuid.
 */
package com.telraren.dramax.biz.pay.api

import androidx.annotation.Keep

@Keep
data class PurchaseInfo(
    val packageName: String,
    val productId: String,
    val purchaseToken: String,
    val uuid: String,
)
