/*
 * Logger that configures VLogBase under the "app" module name, with logcat off; the upload worker
 * below writes through it.
 */
package com.telraren.dramax.log

import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vlog.VLogBase
import com.telraren.dramax.infrastructure.vlog.VLogConfig

object AppLog : VLogBase() {

    override fun createConfig(): VLogConfig {
        return VLogConfig.Builder(AppContext.requireInstance())
            .setModule("app").setLogcat(false).build()
    }

}
