/*
 * Is nested in FeedBean as cover and pairs an int id and location string with Metadata.
 */
package com.telraren.dramax.biz.main.bean

import androidx.annotation.Keep

@Keep
data class Cover(
    val id: Int,
    val location: String,
    val metadata: Metadata
)
