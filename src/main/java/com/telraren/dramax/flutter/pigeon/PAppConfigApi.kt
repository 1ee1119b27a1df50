/*
 * Implements AppConfigApi by requesting the app config in a background coroutine and returning its
 * IM app id through the callback.
 */
package com.telraren.dramax.flutter.pigeon

import com.telraren.dramax.AppConfigManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PAppConfigApi: AppConfigApi {
    
    override fun getAppConfig(callback: (Result<AppConfig>) -> Unit) {
        // The config is read on a Default-dispatcher thread; the callback runs on the main thread,
        // where the engine takes replies.
        CoroutineScope(Dispatchers.Default).launch {
            val config = AppConfigManager.requestAppConfig()
            // A null config or a missing IM section yields an empty string, so neither method ever
            // passes a failure Result.
            val imAppId = config?.im?.appId ?: ""
            
            withContext(Dispatchers.Main) { callback(Result.success(AppConfig(imAppId))) }
        }
    }

    override fun getImAppId(callback: (Result<String>) -> Unit) {
        // Same flow as getAppConfig, but it answers with the bare string.
        CoroutineScope(Dispatchers.Default).launch {
            val config = AppConfigManager.requestAppConfig()
            val imAppId = config?.im?.appId ?: ""
            
            withContext(Dispatchers.Main) { callback(Result.success(imAppId)) }
        }
    }


}
