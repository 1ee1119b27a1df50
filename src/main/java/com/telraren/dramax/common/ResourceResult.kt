/*
 * Holds only optional data and no status; success may leave the data out.
 */
package com.telraren.dramax.common

import androidx.annotation.Keep

@Keep
data class ResourceResult<T>(
    val data: T? = null
) {
    companion object {
        fun <T> success(data: T? = null): ResourceResult<T> {
            return ResourceResult(data)
        }
    }
}
