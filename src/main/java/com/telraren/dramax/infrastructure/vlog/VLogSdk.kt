/*
 * Starts the shared file-writer thread and logs, rather than throws, when that thread was already
 * started.
 */
package com.telraren.dramax.infrastructure.vlog

import android.util.Log
import com.telraren.dramax.infrastructure.vlog.core.VLogFwHThread

object VLogSdk {

    internal fun startThread() {
        try {
            VLogFwHThread.instance.start()
        } catch (ie: IllegalThreadStateException) {
            Log.e("VLogSdk", ie.message, ie)
        }
    }
}
