/*
 * Logger for the uploader module; it echoes to logcat only if UpLogConfig.isEnabled is true at the
 * moment createConfig builds the config.
 */
package com.telraren.dramax.infrastructure.vuploader.log

import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vlog.VLogBase
import com.telraren.dramax.infrastructure.vlog.VLogConfig
import com.telraren.dramax.infrastructure.vuploader.UpLogConfig

object UpLog : VLogBase() {

    override fun createConfig(): VLogConfig =
        VLogConfig.Builder(AppContext.requireInstance())
            .setModule("uploader")
            .setLogcat(UpLogConfig.isEnabled)
            .build()
}
