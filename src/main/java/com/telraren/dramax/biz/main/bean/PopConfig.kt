/*
 * Links an id and a router string to one nested ImageConfig.
 */
package com.telraren.dramax.biz.main.bean

import androidx.annotation.Keep

@Keep
data class PopConfig(
    val id: String,
    val image: ImageConfig,
    val router: String
)
