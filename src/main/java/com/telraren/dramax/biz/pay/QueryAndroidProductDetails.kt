/*
 * Fetches product details from the shared billing client and turns each offer into an
 * AndroidProductDetail holding product id, base plan id, price and currency symbol. One-time
 * products give at most one entry each, while subscriptions give one entry per offer, priced by
 * its first pricing phase. The list is logged, converted with toJson and handed to the channel
 * result on the main thread, so the Dart caller gets an answer even when the list is empty or
 * productType is neither 1 nor 2.
 */
package com.telraren.dramax.biz.pay

import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.queryProductDetails
import com.telraren.dramax.infrastructure.vbase.toJson
import com.telraren.dramax.log.AppLog
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 查询商品详情，并将结果以 JSON 回传给 Dart 侧。
 * productType: 1 为一次性商品，2 为订阅。
 */
internal suspend fun queryAndroidProductDetails(
    params: QueryProductDetailsParams,
    productType: Int,
    channelResult: MethodChannel.Result
) {
    val billingResult = GooglePayClient.billingClient.queryProductDetails(params)
    val androidProductDetails: MutableList<AndroidProductDetail> = mutableListOf()
    when (productType) {
        1 -> {
            // A null product list, or a product without a one-time offer, adds nothing. One-time
            // entries carry an empty base plan id, and micros become a decimal string, so 4990000
            // gives "4.99".
            billingResult.productDetailsList?.forEach { pd ->
                pd.oneTimePurchaseOfferDetails?.let { detail ->
                    androidProductDetails.add(
                        AndroidProductDetail(
                            pd.productId,
                            "",
                            "${detail.priceAmountMicros.toDouble() / 1000000}",
                            GooglePayClient.getCurrencySymbol(detail.priceCurrencyCode)
                        )
                    )
                }
            }
        }
        2 -> {
            billingResult.productDetailsList?.forEach { pd ->
                pd.subscriptionOfferDetails?.forEach { detail ->
                    val firstOf = detail.pricingPhases.pricingPhaseList.first()
                    androidProductDetails.add(
                        AndroidProductDetail(
                            pd.productId,
                            detail.basePlanId,
                            "${firstOf.priceAmountMicros / 1000000}",
                            GooglePayClient.getCurrencySymbol(firstOf.priceCurrencyCode)
                        )
                    )
                }
            }
        }
    }
    AppLog.instance.debug(
        "GooglePayClient",
        "androidProductDetails : $androidProductDetails"
    )
    // Flutter expects MethodChannel results on the platform main thread, so the answer is sent
    // from there rather than from the calling dispatcher.
    withContext(Dispatchers.Main) {
        channelResult.success(androidProductDetails.toJson())
    }
}
