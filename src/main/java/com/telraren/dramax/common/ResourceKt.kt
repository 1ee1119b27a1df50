package com.telraren.dramax.common

inline fun Resource<*>.isSuccess(): Boolean {
    return status == Status.SUCCESS
}

inline fun Resource<*>.notSuccess(): Boolean {
    return status != Status.SUCCESS
}

inline fun Resource<*>.errorMsg(): String {
    return message ?: "Unknown Error Message"
}

/**
 * A null code maps to -1, matching Resource's default.
 */
inline fun Resource<*>.errorCode(): Int {
    return code ?: -1
}
