/*
 * Immutable image record whose width and height are strings, unlike the integers in Metadata.
 */
package com.telraren.dramax.biz.main.bean

import androidx.annotation.Keep

@Keep
data class ImageConfig(
    val id: String,
    val location: String,
    val width: String,
    val height: String
)
