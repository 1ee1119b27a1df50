/*
 * Logger for the "net" module, built lazily through VLogBase with logcat output switched by
 * VNetConfig.isSsl().
 */
package com.telraren.dramax.infrastructure.vnet.log

import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vlog.VLogBase
import com.telraren.dramax.infrastructure.vlog.VLogConfig
import com.telraren.dramax.infrastructure.vnet.VNetConfig

internal object VNetLog : VLogBase()  {
    override fun createConfig(): VLogConfig {
        return VLogConfig.Builder(AppContext.requireInstance())
            .setModule("net")
            .setLogcat(VNetConfig.isSsl())
            .build()
    }
}
