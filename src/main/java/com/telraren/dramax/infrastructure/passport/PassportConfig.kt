/*
 * Holds one enabled flag, set through a builder that defaults to true, plus a process-wide slot
 * for the current config. Call setInstance before reading the companion's isEnabled or
 * isLogEnabled. Both throw while the instance is null, and logging simply follows the same flag.
 */
package com.telraren.dramax.infrastructure.passport

class PassportConfig(builder: Builder) {
    private val enabled: Boolean

    init {
        // The flag is copied once, so later builder calls do not change a config that is already
        // built.
        enabled = builder.isEnabled
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    class Builder {
        var isEnabled: Boolean = true
            private set

        fun setEnabled(enabled: Boolean): Builder {
            isEnabled = enabled
            return this
        }

        fun build(): PassportConfig {
            return PassportConfig(this)
        }
    }

    companion object {
        var instance: PassportConfig? = null
            private set

        fun setInstance(instance: PassportConfig?) {
            PassportConfig.Companion.instance = instance
        }

        val isEnabled: Boolean
            get() = requireNotNull(PassportConfig.Companion.instance).isEnabled()

        fun isLogEnabled(): Boolean = isEnabled
    }
}
