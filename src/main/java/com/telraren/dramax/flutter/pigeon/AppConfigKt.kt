@file:JvmName("AppConfigKt")

package com.telraren.dramax.flutter.pigeon

import android.util.Log

fun Throwable.errorToList(): List<Any?> {
    return buildErrorList(this)
}

/**
 * A null value still gives a list of size one.
 */
fun Any?.wrapAsList(): List<Any?> {
    return singletonList(this)
}

/** Generates an error code List in the shape expected by Flutter from an [Throwable]. */
private fun buildErrorList(error: Throwable): List<Any?> {
    // Only AppConfigFlutterError keeps its own code here. FlutterError falls to the generic
    // branch.
    return if (error is AppConfigFlutterError) {
        listOf(error.code, error.message, error.details)
    } else {
        listOf(
            error.javaClass.simpleName,
            error.toString(),
            "Cause: " + error.cause + ", Stacktrace: " + Log.getStackTraceString(error))
    }
}

private fun singletonList(o: Any?): List<Any?> = listOf(o)
