/*
 * Logger for the passport module, tagged "passport". Output to logcat follows
 * PassportConfig.isLogEnabled.
 */
package com.telraren.dramax.infrastructure.passport

import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vlog.VLogBase
import com.telraren.dramax.infrastructure.vlog.VLogConfig

internal object VpLog : VLogBase() {
    override fun createConfig(): VLogConfig {
        // Throws IllegalArgumentException if there is no AppContext yet.
        return VLogConfig.Builder(requireNotNull(AppContext.getInstanceOrNull()))
            .setModule("passport")
            .setLogcat(PassportConfig.isLogEnabled())
            .build()
    }
}
