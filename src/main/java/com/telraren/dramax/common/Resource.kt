/*
 * Wraps a call outcome as a status plus optional data, code and message. The factories fix which
 * fields each status fills, and the extension helpers read them with fallbacks.
 */
package com.telraren.dramax.common

import androidx.annotation.Keep

@Keep
data class Resource<out T>(
    val status: Status,
    val data: T? = null,
    val code: Int? = -1,
    val message: String? = null
) {
    companion object {
        fun <T> success(data: T): Resource<T> {
            return Resource(Status.SUCCESS, data)
        }

        /**
         * Keeps the caller's code, unlike error, which always stores -1.
         */
        fun <T> fail(code: Int, message: String?): Resource<T> {
            return Resource(Status.FAIL, null, code, message)
        }

        fun <T> error(message: String): Resource<T> {
            return Resource(Status.ERROR, null, -1, message)
        }

        fun <T> loading(): Resource<T> {
            return Resource(Status.LOADING)
        }
    }
}

inline fun Resource<*>.isSuccess(): Boolean {
    return status == Status.SUCCESS
}

/**
 * True for every status other than SUCCESS, loading included.
 */
inline fun Resource<*>.notSuccess(): Boolean {
    return status != Status.SUCCESS
}

inline fun Resource<*>.errorMsg(): String {
    return message ?: "Unknown Error Message"
}

inline fun Resource<*>.errorCode(): Int {
    return code ?: -1
}
