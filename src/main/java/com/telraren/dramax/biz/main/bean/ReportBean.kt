/*
 * Both integer lists are nullable, so readers must handle a missing shown or not_shown.
 */
package com.telraren.dramax.biz.main.bean

import androidx.annotation.Keep

@Keep
data class ReportBean(val shown:List<Int>?, val not_shown:List<Int>?)
