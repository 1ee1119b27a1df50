/*
 * Keeps one pending Flutter MethodChannel result and completes it with true when a matching
 * activity result arrives, so setPendingResult must be called first.
 */
package com.telraren.dramax.flutter

import io.flutter.plugin.common.MethodChannel

object ShareResultManager {
    private var result: MethodChannel.Result? = null
    private var requestCode: Int? = null

    fun handleActivityResult(requestCode: Int, @Suppress("UNUSED_PARAMETER") resultCode: Int): Boolean {
        if (requestCode == 1001 || requestCode == this.requestCode) {
            val res = result
            // State is cleared before replying, so a repeated activity result finds nothing to
            // answer and replies at most once.
            result = null
            this.requestCode = null
            res?.success(true)
            return true
        }
        return false
    }

    fun setPendingResult(requestCode: Int, result: MethodChannel.Result) {
        this.requestCode = requestCode
        this.result = result
    }
}
