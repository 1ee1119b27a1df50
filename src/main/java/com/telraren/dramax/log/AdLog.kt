/*
 * Logger that configures VLogBase under the "ad" module name, with logcat output always turned
 * off.
 */
package com.telraren.dramax.log

import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vlog.VLogBase
import com.telraren.dramax.infrastructure.vlog.VLogConfig

object AdLog : VLogBase() {

    override fun createConfig(): VLogConfig =
        VLogConfig.Builder(AppContext.requireInstance())
            .setModule("ad")
            .setLogcat(false)
            .build()
}
