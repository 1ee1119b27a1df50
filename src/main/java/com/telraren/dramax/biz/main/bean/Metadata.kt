/*
 * Immutable integer height and width pair, annotated @Keep against code shrinking.
 */
package com.telraren.dramax.biz.main.bean

import androidx.annotation.Keep

@Keep
data class Metadata(
    val height: Int,
    val width: Int
)
