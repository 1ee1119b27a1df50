package com.telraren.dramax.infrastructure.vlog

import android.util.Log
import com.telraren.dramax.infrastructure.vlog.core.VLogCore

/**
 * Subclasses supply the config; each level method forwards to core with the matching
 * android.util.Log priority.
 */
abstract class VLogBase {
    abstract fun createConfig(): VLogConfig

    /**
     * Built on first use, so createConfig runs once per instance and can use subclass state set
     * after construction.
     */
    val core: VLogCore by lazy { VLogCore(createConfig()) }

    fun Debug(tag: String, message: String, throwable: Throwable? = null) {
        core.printLog(Log.DEBUG, tag, message, throwable)
    }

    fun Error(tag: String, message: String, throwable: Throwable? = null) {
        core.printLog(Log.ERROR, tag, message, throwable)
    }

    fun Info(tag: String, message: String, throwable: Throwable? = null) {
        core.printLog(Log.INFO, tag, message, throwable)
    }

    fun Warn(tag: String, message: String, throwable: Throwable? = null) {
        core.printLog(Log.WARN, tag, message, throwable)
    }
}
