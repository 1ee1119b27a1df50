package com.telraren.dramax.flutter.pigeon

import com.telraren.dramax.AppConfigManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PAppConfigApi: AppConfigApi {
    
    override fun getAppConfig(callback: (Result<AppConfig>) -> Unit) {
        // Runs on a Default-dispatcher thread, so the callback is invoked there and not on the
        // caller's thread.
        CoroutineScope(Dispatchers.Default).launch {
            val config = AppConfigManager.requestAppConfig()
            // A missing config or im section yields an empty appId rather than an error.
            val imAppId = config?.im?.appId ?: ""
            
            callback(Result.success(AppConfig(imAppId)))
        }
    }

    override fun getImAppId(callback: (Result<String>) -> Unit) {
        CoroutineScope(Dispatchers.Default).launch {
            val config = AppConfigManager.requestAppConfig()
            val imAppId = config?.im?.appId ?: ""
            
            callback(Result.success(imAppId))
        }
    }


}
