/*
 * Carries one file-bound log line with its config, level and throwable to the writer thread.
 */
package com.telraren.dramax.infrastructure.vlog.core

import com.telraren.dramax.infrastructure.vlog.VLogConfig

data class VLogEntry(
    val config: VLogConfig,
    val logLevel: Int,
    val message: String,
    val throwable: Throwable?
)
