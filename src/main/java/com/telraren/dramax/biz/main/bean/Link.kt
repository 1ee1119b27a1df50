/*
 * Pairs an integer type code with a string value, kept intact by @Keep.
 */
package com.telraren.dramax.biz.main.bean

import androidx.annotation.Keep

@Keep
data class Link(
    val type: Int,
    val value: String
)
