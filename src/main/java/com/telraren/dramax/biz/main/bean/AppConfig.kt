/*
 * Groups app-wide settings into one value, and popup is its only nullable field, so readers must
 * handle a missing popup list.
 */
package com.telraren.dramax.biz.main.bean

import androidx.annotation.Keep

@Keep
data class AppConfig(
    val shareIcon: String,
    val mattingBeautyCost: String,
    val popup: List<PopConfig>?,
    val electricRoundTime: List<String>,
    val push: PushConfig,
    val adPangle: AdConfig,
    val im: IMConfig,
)
