/*
 * Carries a single enabled flag, set through Builder, and keeps it in one process-wide companion
 * slot that UpLogSdk reads when configuring and uploading.
 */
package com.telraren.dramax.infrastructure.vuploader

/**
 * 日志上传模块相关配置
 */
class UpLogConfig private constructor(builder: Builder) {

    private val enabled: Boolean

    init {
        enabled = builder.getEnabled()
    }

    fun getEnabled(): Boolean {
        return enabled
    }

    companion object {
        /**
         * Null until setCurrent is called; not synchronized, so writes should go through the
         * synchronized UpLogSdk.setConfig.
         */
        private var current: UpLogConfig? = null

        fun getCurrent(): UpLogConfig? {
            return current
        }

        fun setCurrent(value: UpLogConfig?) {
            current = value
        }

        // 是否启用该框架
        val isEnabled: Boolean
            get() {
                // Throws IllegalArgumentException if no config has been set yet.
                requireNotNull(getCurrent())
                return getCurrent()!!.getEnabled()
            }
    }

    /**
     * 日志上传配置请求
     */
    class Builder {

        /**
         * Defaults to true when setEnabled is never called.
         */
        private var enabled: Boolean = true

        fun getEnabled(): Boolean = enabled

        fun setEnabled(enabled: Boolean): Builder {
            this.enabled = enabled
            return this
        }

        // 生成配置
        fun build(): UpLogConfig {
            return UpLogConfig(this)
        }
    }
}
