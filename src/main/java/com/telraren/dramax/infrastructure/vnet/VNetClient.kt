/*
 * Process-wide holder for one RetrofitHelper, and the place where the API environment is chosen.
 * init applies the config through VNetConfig.setup and then builds the helper. Any later init call
 * only logs an error. getRetrofitHelper and createService throw IllegalStateException until init
 * has run. resolveEnvConfig and envConfigFor do not need init.
 */
package com.telraren.dramax.infrastructure.vnet

import com.telraren.dramax.infrastructure.vbase.fromJson
import com.telraren.dramax.infrastructure.vnet.core.RetrofitHelper
import com.telraren.dramax.infrastructure.vnet.log.VNetLog
import com.tencent.mmkv.MMKV

object VNetClient {

    /**
     * Synchronized on the object together with getRetrofitHelper, so two inits racing each other
     * build only one helper.
     */
    @Synchronized
    fun init(config: VNetConfig) {
        if (retrofitHelper != null) {
            VNetLog.instance.error("VNetLog", "Please do not initialize net client multiple times")
            return
        }

        VNetConfig.setup(config)

        retrofitHelper = RetrofitHelper()

        VNetLog.instance.info("VNetLog", "UNetClient init $config")
    }

    private fun checkInitialized() {
        if (retrofitHelper == null) throw IllegalStateException("Please init v net client first")
    }

    @Synchronized
    fun getRetrofitHelper(): RetrofitHelper {
        checkInitialized()
        return retrofitHelper!!
    }

    fun <T> createService(service: Class<T>): T {
        checkInitialized()
        return retrofitHelper!!.retrofit.create(service)
    }

    /**
     * Release builds always use production over HTTPS; other builds use the config
     * saved in MMKV, falling back to the one for [appApiEnv].
     */
    fun resolveEnvConfig(isRelease: Boolean, appApiEnv: String): VNetEnvConfig {
        if (isRelease) {
            return VNetEnvConfig(VNetConfig.Environment.ENV_PROD, true)
        } else {
            val json = MMKV.defaultMMKV().getString("key_env_config", "")
            var config: VNetEnvConfig? = json.fromJson(VNetEnvConfig::class.java)
            // Falls back when nothing usable is saved; for example, appApiEnv ".test" gives
            // ENV_TEST with the flag true.
            if (config == null) {
                config = envConfigFor(appApiEnv)
            }
            android.util.Log.d("VNetLog", "get env config $config")
            return config
        }
    }

        /**
         * Held in the object, so one init serves every caller.
         */
        private var retrofitHelper: RetrofitHelper? = null

        /**
         * Only the exact values ".dev" and ".test" match; any other value, such as ".staging",
         * gives ENV_PROD with the flag true.
         */
        fun envConfigFor(buildTypeEnvConfig: String): VNetEnvConfig = when (buildTypeEnvConfig) {
            ".dev" -> VNetEnvConfig(VNetConfig.Environment.ENV_DEV, false)
            ".test" -> VNetEnvConfig(VNetConfig.Environment.ENV_TEST, true)
            else -> VNetEnvConfig(VNetConfig.Environment.ENV_PROD, true)
        }

        /**
         * Returns the object itself, matching the instance style used by VNetLog.
         */
        val instance get() = this
}
