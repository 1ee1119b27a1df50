/*
 * Gives subclasses a logger whose every level method forwards to a single VLogCore built from the
 * subclass's createConfig. The core is created on the first logging call, so createConfig runs
 * then and not at construction. The short names map onto the main levels: trace to verbose, log to
 * debug, i to info, notice to warn and e to error.
 */
package com.telraren.dramax.infrastructure.vlog

import android.util.Log
import com.telraren.dramax.infrastructure.vlog.core.VLogCore

abstract class VLogBase {
    abstract fun createConfig(): VLogConfig

    /**
     * lazy uses synchronized initialization by default, so concurrent first calls still build
     * exactly one core and call createConfig once.
     */
    val core: VLogCore by lazy { VLogCore(createConfig()) }

    /** The names the callers reach a logger by; each is the logger itself. */
    @JvmField val instance: VLogBase = this
    val vLog: VLogBase get() = this
    val default: VLogBase get() = this

    fun debug(tag: String, message: String, throwable: Throwable? = null) {
        core.printLog(Log.DEBUG, tag, message, throwable)
    }

    fun error(tag: String, message: String, throwable: Throwable? = null) {
        core.printLog(Log.ERROR, tag, message, throwable)
    }

    fun info(tag: String, message: String, throwable: Throwable? = null) {
        core.printLog(Log.INFO, tag, message, throwable)
    }

    fun warn(tag: String, message: String, throwable: Throwable? = null) {
        core.printLog(Log.WARN, tag, message, throwable)
    }

    fun verbose(tag: String, message: String, throwable: Throwable? = null) {
        core.printLog(Log.VERBOSE, tag, message, throwable)
    }

    /**
     * Log.ASSERT reaches the core, which prints it with Log.e, so in logcat fatal looks like
     * error.
     */
    fun fatal(tag: String, message: String, throwable: Throwable? = null) {
        core.printLog(Log.ASSERT, tag, message, throwable)
    }

    fun trace(tag: String, message: String, throwable: Throwable? = null) = verbose(tag, message, throwable)
    fun log(tag: String, message: String, throwable: Throwable? = null) = debug(tag, message, throwable)
    fun i(tag: String, message: String, throwable: Throwable? = null) = info(tag, message, throwable)
    fun notice(tag: String, message: String, throwable: Throwable? = null) = warn(tag, message, throwable)
    fun e(tag: String, message: String, throwable: Throwable? = null) = error(tag, message, throwable)
}
