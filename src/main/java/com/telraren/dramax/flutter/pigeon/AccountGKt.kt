@file:JvmName("AccountGKt")

package com.telraren.dramax.flutter.pigeon

import android.util.Log

fun Throwable.accountErrorToList(): List<Any?> {
    return accountBuildErrorList(this)
}

fun wrapError(exception: Throwable): List<Any?> = exception.accountErrorToList()

/** Generates an error code List in the shape expected by Flutter from an [Throwable]. */
private fun accountBuildErrorList(error: Throwable): List<Any?> {
    // A FlutterError keeps its own code, message and details. Any other Throwable becomes its
    // class name, its toString, and its cause with the stack trace.
    return if (error is FlutterError) {
        listOf(error.code, error.message, error.details)
    } else {
        listOf(
            error.javaClass.simpleName,
            error.toString(),
            "Cause: " + error.cause + ", Stacktrace: " + Log.getStackTraceString(error))
    }
}
