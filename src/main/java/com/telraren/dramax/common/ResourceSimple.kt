/*
 * Slimmer counterpart of Resource using StatusSimple, with only success and error factories. error
 * always stores code -1, and success leaves code at its default of -1.
 */
package com.telraren.dramax.common

import androidx.annotation.Keep

@Keep
data class ResourceSimple<out T>(
    val status: StatusSimple,
    val data: T? = null,
    val code: Int? = -1,
    val message: String? = null
) {
    companion object {
        fun <T> success(data: T): ResourceSimple<T> {
            return ResourceSimple(StatusSimple.SUCCESS, data)
        }

        fun <T> error(message: String): ResourceSimple<T> {
            return ResourceSimple(StatusSimple.ERROR, null, -1, message)
        }
    }
}
