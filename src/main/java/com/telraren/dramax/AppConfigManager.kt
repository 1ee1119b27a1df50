package com.telraren.dramax

import com.telraren.dramax.biz.main.api.HomeApi
import com.telraren.dramax.biz.main.bean.AppConfig
import com.telraren.dramax.infrastructure.vbase.fromJson
import com.telraren.dramax.infrastructure.vbase.toJson
import com.telraren.dramax.infrastructure.vnet.VNetClient
import com.telraren.dramax.log.AppLog
import com.tencent.mmkv.MMKV

object AppConfigManager {
    val instance get() = this

    private val homeApi = VNetClient.createService(HomeApi::class.java)

    /**
     * Returns null when the call throws or the body is null, so callers never see the exception.
     */
    private suspend fun getFromApi(): AppConfig? {
        var appConfig: AppConfig? = null
        try {
            val resp = homeApi.getAppConfig()
            val vNetBeanBaseV2 = resp.body()
            if (vNetBeanBaseV2 != null) {
                appConfig = vNetBeanBaseV2.data
            }

            // A missing config, like an exception thrown before this line, leaves the previous
            // cached value in place.
            appConfig?.let { MMKV.defaultMMKV().putString("key.cache.app.config", toJson(it)) }
            AppLog.debug("AppConfigManager", "getAppConfig info " + appConfig)
        } catch (e: Exception) {
            AppLog.error("AppConfigManager", "getAppConfig exception $e", e)
        }

        return appConfig
    }

    /**
     * Reads the cache first unless forced; a forced call skips the cache but still rewrites it
     * with the config it gets.
     */
    suspend fun requestAppConfig(isForceFromNet: Boolean = false): AppConfig? {
        AppLog.debug("AppConfigManager", "request app config force from net $isForceFromNet")
        if (isForceFromNet) {
            return getFromApi()
        }
        val store = MMKV.defaultMMKV()
        var cacheValue : String? = store.getString("key.cache.app.config", "")
        var appConfig: AppConfig? = null
        // The empty-string default marks a missing entry.
        if (cacheValue != null && cacheValue.isNotEmpty()) {
            appConfig = fromJson(cacheValue, AppConfig::class.java)
        }
        // A cached value that parses to null is treated like a missing one and refetched.
        if (appConfig != null) {
            AppLog.debug("AppConfigManager", "return app config from cache $appConfig")
            return appConfig
        }
        // No cached config, fall back to the network
        appConfig = getFromApi()
        AppLog.debug("AppConfigManager", "return app config from net $appConfig")
        return appConfig
    }
}
