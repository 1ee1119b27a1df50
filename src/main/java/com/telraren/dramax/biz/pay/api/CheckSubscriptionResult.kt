/*
 * Holds the subscription state that checkSubscription returns, as plain text.
 */
package com.telraren.dramax.biz.pay.api

import androidx.annotation.Keep

@Keep
data class CheckSubscriptionResult(
    val subscriptionState: String
)
