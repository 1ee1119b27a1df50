/*
 * Holds two string codes, one per platform, and is nested in AppConfig as adPangle.
 */
package com.telraren.dramax.biz.main.bean

import androidx.annotation.Keep

@Keep
data class AdConfig(
    val codeIos: String,
    val codeAndroid: String,
)
