/*
 * Declares three suspend POST calls, each returning a VNetBeanBaseV3 envelope. The two callback
 * endpoints yield a Long, and the check endpoint yields a CheckSubscriptionResult.
 */
package com.telraren.dramax.biz.pay.api

import com.telraren.dramax.infrastructure.vnet.VNetBeanBaseV3
import retrofit2.http.Body
import retrofit2.http.POST

interface GooglePayApi {
    @POST("/rest/v2/interaction/order/callback/google")
    suspend fun verifyOrder(@Body body: PurchaseInfo): VNetBeanBaseV3<Long>

    @POST("/rest/v2/interaction/order/callback/google-subscription")
    suspend fun verifySubscription(@Body body: SubscriptionInfo): VNetBeanBaseV3<Long>

    @POST("/rest/v2/interaction/order/check/google")
    suspend fun checkSubscription(@Body body: SubscriptionInfo): VNetBeanBaseV3<CheckSubscriptionResult>
}
