/*
 * Holds one shared yyyy-MM-dd formatter with Chinese locale, created when the object loads.
 */
package com.telraren.dramax.biz.main.logic

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.Locale

object PopMainManager {
    @SuppressLint("ConstantLocale")
    var dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
}
