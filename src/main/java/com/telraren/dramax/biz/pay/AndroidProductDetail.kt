/*
 * Carries a product id, plan id, price text and currency symbol.
 */
package com.telraren.dramax.biz.pay

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming this class.
 */
@Keep
data class AndroidProductDetail(
    val productId: String,
    val planId: String,
    val price: String,
    val currencySymbol: String
)
