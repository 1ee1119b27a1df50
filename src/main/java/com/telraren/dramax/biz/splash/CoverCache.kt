/*
 * Pairs a saved cover's file path with its source URL.
 */
package com.telraren.dramax.biz.splash

import androidx.annotation.Keep

@Keep
data class CoverCache(
    val filePath: String, val url: String
)
