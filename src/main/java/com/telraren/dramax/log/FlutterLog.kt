/*
 * Logger for the "flutter" module that also hands out child loggers for the same module, each
 * tagged with its own name.
 */
package com.telraren.dramax.log

import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vlog.VLogBase
import com.telraren.dramax.infrastructure.vlog.VLogConfig

object FlutterLog : VLogBase() {
    fun getInstance() = this

    private val loggers = hashMapOf<String, VLogBase>()

    override fun createConfig(): VLogConfig =
        VLogConfig.Builder(AppContext.requireInstance())
            .setModule("flutter")
            .setLogcat(false)
            .build()

    /**
     * Returns the cached logger for name, or else builds one tagged with name and stores it, so
     * that later calls with the same name reuse it.
     */
    fun getLogger(name: String): VLogBase = loggers[name] ?: object : VLogBase() {
        override fun createConfig(): VLogConfig = VLogConfig.Builder(AppContext.requireInstance())
            .setModule("flutter")
            .setTag(name)
            .setLogcat(false)
            .build()
    }.apply { loggers[name] = this }
}
