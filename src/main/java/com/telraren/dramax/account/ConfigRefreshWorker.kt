/*
 * Refreshes device configuration from the server and caches it in the MMKV store
 * "mmkv.id.device.config". schedule enqueues one unique periodic job that needs a network
 * connection. Each run goes through the companion doWork. That function skips the request until
 * the stored "configuration-expires" time has passed. After a successful reply, it saves each
 * vendor key and then a new expiry.
 */
package com.telraren.dramax.account

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.telraren.dramax.account.api.AccountApi
import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vbase.DeviceInfoManager
import com.telraren.dramax.infrastructure.vbase.Utils
import com.telraren.dramax.infrastructure.vnet.VNetClient
import com.telraren.dramax.log.AppLog
import com.telraren.dramax.model.VMTP.DeviceConfigurationRequest
import com.telraren.dramax.model.VMTP.DeviceInfo
import com.tencent.mmkv.MMKV
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.withContext

class ConfigRefreshWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(
        appContext,
        workerParams,
    ) {
    /**
     * Delegates to the companion function, which can also be called without a worker instance.
     */
    override suspend fun doWork(): Result {
        return ConfigRefreshWorker.doWork()
    }

    companion object {
        /**
         * Returns success on every path that finishes, whether the check skips the work or the
         * request is made, and whether or not the reply succeeded.
         */
        suspend fun doWork(): Result =
            withContext(
                CoroutineExceptionHandler { _, e ->
                    AppLog.instance.error(tag, "refresh config $e")
                },
            ) {
                // Skips while the current time is at or before the stored expiry. With an expiry
                // of 1000, a time of 900 returns early and a time of 1001 sends the request. The
                // default of 0 lets the first run through as long as currentTime is above zero.
                if (Utils.currentTime() <= MMKV.mmkvWithID("mmkv.id.device.config")
                        .getLong(
                            "configuration-expires",
                            0L,
                        )
                ) {
                    AppLog.instance.debug(tag, "the time condition for update device configuration is not met")
                    return@withContext Result.success()
                }
                // request now
                val service = VNetClient.instance.createService(AccountApi::class.java)
                val request =
                    DeviceConfigurationRequest.newBuilder().setDevice(DeviceInfoManager.fetchProvidedDeviceInfo<DeviceInfo>())
                        .build()
                val response = service.updateDeviceConfiguration(request)
                val configurationResponse = response.body()
                // A failed reply or an empty body writes nothing, so the old expiry stays in the
                // past and the next periodic run tries again.
                if (response.isSuccessful && (configurationResponse != null)) {
                    // update mmkv and save expires
                    configurationResponse.configuration?.vendorKeysMap?.forEach {
                        AppLog.instance.debug(tag, "setVendorKey : key : ${it.key}")
                        MMKV.mmkvWithID("mmkv.id.device.config").putString("vendor-keys.${it.key}", it.value)
                    }
                    // The new expiry is the current time plus the reply's expires value. For
                    // example, 1000 + 3600 stores 4600, and runs before then return early.
                    MMKV
                        .mmkvWithID("mmkv.id.device.config")
                        .putLong(
                            "configuration-expires",
                            Utils.currentTime() + configurationResponse.expires,
                        )
                }
                AppLog.instance.debug(tag, "update device configuration result ${response.body()}")
                Result.success()
            }

        /**
         * KEEP leaves an already enqueued job with this name in place, so repeated calls do not
         * restart its schedule. Fifteen minutes is WorkManager's minimum periodic interval.
         */
        fun schedule() {
            AppLog.instance.debug(tag, "start work")
            try {
                WorkManager
                    .getInstance(AppContext.requireInstance())
                    .enqueueUniquePeriodicWork(
                        tag,
                        ExistingPeriodicWorkPolicy.KEEP,
                        PeriodicWorkRequest
                            .Builder(ConfigRefreshWorker::class.java, 15 * 60 * 1000L, TimeUnit.MILLISECONDS)
                            .setConstraints(
                                Constraints
                                    .Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build(),
                            ).setInitialDelay(500, TimeUnit.MILLISECONDS)
                            .addTag(tag)
                            .build(),
                    )
            } catch (e: IllegalStateException) {
                // WorkManager.getInstance throws IllegalStateException when WorkManager has not
                // been initialized. That error is logged here instead of being propagated.
                AppLog.instance.error(tag, "IllegalStateException occur $e", e)
            }
        }

        /**
         * This value is the log tag, the unique work name and the work tag, so changing it changes
         * which enqueued job KEEP matches.
         */
        const val tag = "ConfigRefreshWorker"
    }
}
