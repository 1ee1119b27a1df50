/*
 * Carries trace_id and timestamp as nullable strings, so either one may be absent.
 */
package com.telraren.dramax.biz.main.bean

import androidx.annotation.Keep

@Keep
data class ClickReportBean(
        val trace_id: String?,
        val timestamp: String?,
)
