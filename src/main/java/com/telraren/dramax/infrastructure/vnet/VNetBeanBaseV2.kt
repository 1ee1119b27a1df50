/*
 * The same envelope as VNetBeanBase, plus a nullable cursor string; all fields are mutable and
 * code defaults to 0.
 */
package com.telraren.dramax.infrastructure.vnet

import androidx.annotation.Keep

@Keep
class VNetBeanBaseV2<T> {
    var code = 0
    var message: String? = null
    var data: T? = null
    var cursor: String? = null

    override fun toString(): String {
        return "VNetBeanBaseV2(code=$code, message=$message, data=$data, cursor=$cursor)"
    }
}
