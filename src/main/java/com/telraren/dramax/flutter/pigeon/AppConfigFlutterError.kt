/*
 * Carries the code, message and details that errorToList sends to Flutter unchanged.
 */
package com.telraren.dramax.flutter.pigeon

class AppConfigFlutterError (
    val code: String,
    override val message: String? = null,
    val details: Any? = null
) : Throwable()
