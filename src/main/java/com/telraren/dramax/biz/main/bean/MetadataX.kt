/*
 * Width and height are Int, while the other four fields are typed Any and take any non-null value.
 */
package com.telraren.dramax.biz.main.bean

import androidx.annotation.Keep

@Keep
data class MetadataX(
    val channel: Any,
    val colors: Any,
    val duration: Any,
    val height: Int,
    val sample_rate: Any,
    val width: Int
)
