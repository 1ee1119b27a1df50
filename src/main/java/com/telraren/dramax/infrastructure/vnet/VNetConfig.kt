/*
 * Holds the network layer's settings: app version, build type, environment, per-environment hosts,
 * wire protocol, SSL flag and an optional token-update callback. Values are set through chained
 * Builder setters, build() hands the builder to the private constructor, and init copies each
 * value into read-only properties. setup() stores the result as the single shared instance in the
 * companion, whose getters derive debug mode, base URL, protocol and callback from it. setup must
 * therefore run with a non-null config before any of those getters is read.
 */
package com.telraren.dramax.infrastructure.vnet

/**
 * 描述 总的配置文件
 */
class VNetConfig private constructor(builder: Builder) {
    val appVersionName: String
    val appVersionCode: String
    val buildType: BuildType
    val env: Environment //网络环境
    val urlConfig: VNetUrlConfig
    val protocol: Protocol
    val isSSl: Boolean // 是否需要使用SSL
    val callback: ((TokenUpdateInsight) -> Unit)?

    enum class Protocol {
        All,  //所有的请求都走 protocol buffer 协议
        ProtoBuf,   //部分请求使用 protocol buffer 协议
        Json  //protocol buffer 协议不启用，所有请求都走 json 协议
    }

    enum class BuildType {
        RELEASE, DEBUG
    }

    enum class Environment(val des: String) {
        ENV_TEST("测试"),   //测试环境
        ENV_PROD("线上"),    //线上环境
        ENV_DEV("开发"),     //开发环境
        ENV_GRAY("灰度")   //灰度
    }

    /**
     * Every setter returns this same Builder so calls chain; every lateinit field must be set
     * before build(), because init reads each one and an unset field throws
     * UninitializedPropertyAccessException.
     */
    class Builder {
        lateinit var appVersionName: String
            private set
        lateinit var appVersionCode: String
            private set
        lateinit var buildType: BuildType
            private set
        lateinit var mEnv: Environment
            private set
        lateinit var urlConfig: VNetUrlConfig
            private set
        lateinit var protocol: Protocol
            private set
        /**
         * Defaults to https unless setSsl(false) is called.
         */
        var isSsl: Boolean = true
            private set
        /**
         * Optional; when setCallback is never called it stays null and the built config carries no
         * token-update handler.
         */
        var callback: ((TokenUpdateInsight) -> Unit)? =
            null
            private set

        fun setAppVersionName(versionName: String): Builder {
            this.appVersionName = versionName
            return this
        }

        fun setAppVersionCode(versionCode: String): Builder {
            this.appVersionCode = versionCode
            return this
        }

        fun setBuildType(type: BuildType): Builder {
            this.buildType = type
            return this
        }

        fun setEnv(env: Environment): Builder {
            this.mEnv = env
            return this
        }

        /**
         * 是否使用 https
         */
        fun setSsl(ssl: Boolean): Builder {
            this.isSsl = ssl
            return this
        }

        fun setProtocol(type: Protocol): Builder {
            this.protocol = type
            return this
        }

        fun setCallback(callback: ((TokenUpdateInsight) -> Unit)?): Builder {
            this.callback = callback
            return this
        }

        fun setUrlConfig(config: VNetUrlConfig): Builder {
            this.urlConfig = config
            return this
        }

        /**
         * Each call creates a new VNetConfig from the builder's current values, so the builder can
         * be changed and built again.
         */
        fun build(): VNetConfig {
            return VNetConfig(this)
        }
    }

    /**
     * mEnv is stored as env and isSsl as isSSl; the rest keep their names.
     */
    init {
        this.appVersionName = builder.appVersionName
        this.appVersionCode = builder.appVersionCode
        this.buildType = builder.buildType
        this.env = builder.mEnv
        this.urlConfig = builder.urlConfig
        this.protocol = builder.protocol
        this.isSSl = builder.isSsl
        this.callback = builder.callback
    }

    /**
     * The callback is left out of this string.
     */
    override fun toString(): String {
        return "VNetConfig(appVersionName='" + appVersionName + "', appVersionCode='" + appVersionCode + "', buildType=" + buildType + ", env=" + env + ", urlConfig=" + urlConfig + ", protocol=" + protocol + ", isSSl=" + isSSl + ")"
    }

    companion object {
        /**
         * Single shared config read by the companion getters below; setup(null) clears it
         * again.
         */
        var instance: VNetConfig? = null
            private set

        /**
         * Replaces any earlier config, so every later getter call reads the new one.
         */
        fun setup(config: VNetConfig?) {
            instance = config
        }

        fun get(): VNetConfig? = instance

        fun isDebugMode(): Boolean = isDebug

        /**
         * Uses !! directly, so with no config stored this throws NullPointerException rather than
         * the IllegalArgumentException raised by the property getters below.
         */
        fun isSsl(): Boolean = instance!!.isSSl

        /**
         * Reads the companion callback property, so it throws too when no config has been stored.
         */
        fun getTokenUpdateCallback(): ((TokenUpdateInsight) -> Unit)? = callback

        val isDebug: Boolean
            get() {
                // requireNotNull throws IllegalArgumentException when setup has not stored a
                // config, or setup(null) cleared it.
                requireNotNull(instance)
                return instance!!.buildType ==
                        BuildType.DEBUG
            }

        val baseUrl: String
            get() {
                requireNotNull(instance)
                val builder = StringBuilder()
                builder.append(if (instance!!.isSSl) "https://" else "http://")
                when (instance!!.env) {
                    Environment.ENV_TEST -> {
                        builder.append(instance!!.urlConfig.urlTest)
                    }

                    Environment.ENV_DEV -> {
                        builder.append(instance!!.urlConfig.urlDev)
                    }

                    // The gray environment reads the urlGary field of VNetUrlConfig.
                    Environment.ENV_GRAY -> {
                        builder.append(instance!!.urlConfig.urlGary)
                    }

                    Environment.ENV_PROD -> {
                        builder.append(instance!!.urlConfig.urlProd)
                    }
                }
                return builder.toString()
            }

        val protocol: Protocol
            get() {
                requireNotNull(instance)
                return instance!!.protocol
            }

        val callback: ((TokenUpdateInsight) -> Unit)?
            get() {
                requireNotNull(instance)
                return instance!!.callback
            }
    }
}
