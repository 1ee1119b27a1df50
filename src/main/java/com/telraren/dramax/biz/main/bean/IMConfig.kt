/*
 * Holds a single appId string, and @Keep stops code shrinking from removing or renaming it.
 */
package com.telraren.dramax.biz.main.bean

import androidx.annotation.Keep

@Keep
data class IMConfig(
    val appId: String
)
