/*
 * Holds one topAccid string and a non-null list of hideAccid strings.
 */
package com.telraren.dramax.biz.main.bean

import androidx.annotation.Keep

@Keep
data class PushConfig(
    val topAccid: String,
    val hideAccid: List<String>
)
