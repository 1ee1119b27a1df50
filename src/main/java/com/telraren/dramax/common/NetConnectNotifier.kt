/*
 * Process-wide listener on the default network that reports connectivity changes to Flutter.
 * registerNetworkCallback must run after AppContext is set; it stores the ConnectivityManager and
 * registers this object, returning early with an error log if either is missing. After that, each
 * onAvailable sends status "1", enqueues TrackRecoveryWorker and retries network time sync while
 * AutoTime reports the time as unsynced, and each onLost sends status "0".
 */
package com.telraren.dramax.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.telraren.dramax.flutter.FlutterEventChannelStreamHandler
import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vbase.autotime.AutoTime
import com.telraren.dramax.infrastructure.vbase.toJson
import com.telraren.dramax.log.AppLog
import com.telraren.dramax.track.TrackRecoveryWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object NetConnectNotifier : ConnectivityManager.NetworkCallback() {
    private const val TAG = "NetConnectNotifier"

    /**
     * Holds a value only after a successful lookup in registerNetworkCallback; it stays null if
     * AppContext was missing.
     */
    private var connectivityManager: ConnectivityManager? = null

    fun registerNetworkCallback() {
        val context: Context? = AppContext.context
        if (context == null) {
            AppLog.instance.error(TAG, "AppContext is null, cannot initialize NetConnectNotifier.")
            return
        }

        connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        if (connectivityManager == null) {
            AppLog.instance.error(
                TAG,
                "ConnectivityManager is null, cannot initialize NetConnectNotifier."
            )
            return
        }

        // Any exception from registration is logged and not rethrown, so the app runs on without
        // connectivity updates.
        try {
            AppLog.instance.debug(TAG, "init: Registering default network callback...")
            connectivityManager?.registerDefaultNetworkCallback(this)
        } catch (e: Exception) {
            AppLog.instance.error(TAG, "Failed to register default network callback: $e")
        }
    }

    fun sendNetworkStatus(isConnected: Boolean) {
        // For example, isConnected = false gives a map with status "0" and method "networkStatus",
        // which is turned into JSON with toJson before sending.
        val data = HashMap<String, String>()
        data["status"] = if (isConnected) "1" else "0"
        data["method"] = "networkStatus"

        // Each status is posted to the main thread, where the event sink is used, so two quick
        // changes reach Flutter in the order they happened.
        CoroutineScope(Dispatchers.Main).launch {
            FlutterEventChannelStreamHandler.instance.sendEvent(data.toJson())
        }
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        AppLog.instance.debug(TAG, "Connectivity onAvailable")
        sendNetworkStatus(true)
        TrackRecoveryWorker.enqueueWork()

        if (!AutoTime.isTimeSynced()) {
            AppLog.instance.debug(TAG, "auto time sync network time")
            AutoTime.syncNetworkTime()
        }
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        AppLog.instance.debug(TAG, "Connectivity onLost")
        sendNetworkStatus(false)
    }
}
