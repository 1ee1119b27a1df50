/*
 * Carries the code, message and details that accountErrorToList sends to Flutter unchanged.
 */
package com.telraren.dramax.flutter.pigeon

class FlutterError (
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : Throwable()
