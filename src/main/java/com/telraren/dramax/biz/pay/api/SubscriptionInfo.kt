/*
 * Body of verifySubscription and checkSubscription, holding only the purchase token.
 */
package com.telraren.dramax.biz.pay.api

import androidx.annotation.Keep

@Keep
data class SubscriptionInfo(
    val purchaseToken: String,
)
