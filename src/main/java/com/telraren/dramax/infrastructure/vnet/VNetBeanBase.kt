/*
 * Generic response envelope with a code defaulting to 0, an optional message and typed data; @Keep
 * stops shrinkers from removing it.
 */
package com.telraren.dramax.infrastructure.vnet

import androidx.annotation.Keep

@Keep
class VNetBeanBase<T> {
    var code = 0
    var message: String? = null
    var data: T? = null

    override fun toString(): String {
        return "VNetBeanBase(code=$code, message=$message, data=$data)"
    }
}
