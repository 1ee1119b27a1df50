/*
 * Checks that app start enqueues the token, config and log upload workers as unique work. It also
 * checks that the network callbacks registered with the connectivity manager, NetConnectNotifier
 * among them, send networkStatus events to Flutter: status "1" on onAvailable, which also enqueues
 * the track recovery worker, and status "0" on onLost.
 */
package com.telraren.dramax.infra

import android.net.ConnectivityManager
import androidx.work.WorkManager
import com.telraren.dramax.common.NetConnectNotifier
import com.telraren.dramax.support.AppRunner
import com.telraren.dramax.support.Dart
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppRunner::class)
class NetConnectNotifierTest {

    @Test
    fun appStartSchedulesTheWorkers() {
        val work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        // Each name is a unique work name; a non-empty info list shows it was enqueued.
        for (name in listOf("TokenRefreshWorker", "ConfigRefreshWorker", "UploadLogWorker")) {
            assertFalse(name, work.getWorkInfosForUniqueWork(name).get().isEmpty())
        }
    }

    @Test
    fun connectivityChangesReachFlutterAndScheduleTrackRecovery() {
        val app = RuntimeEnvironment.getApplication()
        val dart = Dart().listen()
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val callbacks = shadowOf(manager).networkCallbacks
        assertTrue(NetConnectNotifier in callbacks)

        // Every registered callback is fired, not only NetConnectNotifier.
        callbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
        Dart.waitFor { dart.events("networkStatus").any { it.contains("\"status\":\"1\"") } }
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("TrackRecoveryWorker").get().isEmpty())

        // onLost fires on every callback as well, and the wait then looks for a status "0" event
        // among those collected.
        callbacks.forEach { it.onLost(manager.activeNetwork!!) }
        Dart.waitFor { dart.events("networkStatus").any { it.contains("\"status\":\"0\"") } }
    }
}
