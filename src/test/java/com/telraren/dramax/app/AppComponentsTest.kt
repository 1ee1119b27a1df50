/*
 * Checks what the application sets up at start: the cached Flutter engine and its channels, the
 * stored passport tokens, the network and lifecycle listeners, background work, the crash handler
 * and night mode. It also checks the developer page. Flutter is reached through the project's Dart
 * helper or, for pigeon APIs, by sending straight from the Dart side of the cached engine.
 */
package com.telraren.dramax.app

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.WorkManager
import com.telraren.dramax.R
import com.telraren.dramax.VmApplication
import com.telraren.dramax.biz.main.MainActivity
import com.telraren.dramax.common.NetConnectNotifier
import com.telraren.dramax.flutter.pigeon.AppConfigApi
import com.telraren.dramax.flutter.pigeon.UserInfoApi
import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.support.AppRunner
import com.telraren.dramax.support.Dart
import com.telraren.dramax.utils.CrashUtils
import com.telraren.dramax.utils.EnvActivity
import com.tencent.mmkv.MMKV
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MessageCodec
import java.security.Permission
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppRunner::class)
class AppComponentsTest {
    private val app get() = RuntimeEnvironment.getApplication() as VmApplication

    /** Sends [channel] from the Dart side of the cached engine and decodes the answer. */
    private fun pigeon(channel: String, codec: MessageCodec<Any?>): Any? {
        val answered = CountDownLatch(1)
        var answer: Any? = null
        // The message is null because these getters take no arguments; the engine used is the one
        // cached under the package name.
        FlutterEngineCache.getInstance().get("com.telraren.dramax")!!.dartExecutor.dartSide.send(channel, null) {
            answer = codec.decodeMessage(it)
            answered.countDown()
        }
        // The reply callback sets answer before counting down, so answer holds the reply once the
        // wait ends.
        Dart.awaitOnMain(answered)
        return answer
    }

    @Test
    fun startStepsRun() {
        // engine cached with the method and pigeon channels; passport reads the stored tokens
        assertEquals(255290, Dart().call("getAppVersionCode"))
        MMKV.defaultMMKV().putString("key_user_token", "stored-token")
        app.initPassport()
        // Pigeon wraps a successful reply in a one-element list.
        assertEquals(listOf("stored-token"), pigeon("dev.flutter.pigeon.dramax.UserInfoApi.getUserToken", UserInfoApi.codec))
        assertNotNull(pigeon("dev.flutter.pigeon.dramax.AppConfigApi.getImAppId", AppConfigApi.codec))

        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The notifier object itself must be among the ConnectivityManager's registered network
        // callbacks.
        assertTrue(NetConnectNotifier in shadowOf(connectivity).networkCallbacks)
        val workManager = WorkManager.getInstance(app)
        for (name in listOf("TokenRefreshWorker", "ConfigRefreshWorker", "UploadLogWorker")) {
            // Each unique work name must have at least one work info, whatever its state.
            assertFalse(name, workManager.getWorkInfosForUniqueWork(name).get().isEmpty())
        }
        // Polled rather than checked once, because the handler may not be in place when this line
        // is reached.
        Dart.waitFor { Thread.getDefaultUncaughtExceptionHandler() === CrashUtils }
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun foregroundAndBackgroundGoToTrackerAndFlutter() {
        val dart = Dart().listen()
        // the process comes to the foreground with its first activity and goes to the background
        // a moment after its last one stops
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        // A second of looper time covers the moment after the last stop, before the background
        // event is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(true, false), dart.events("appLifecycle").map { JSONObject(it).getBoolean("status") })

        // offline, Tracker keeps the events in the day's track file
        val folder = AppContext.requireAppInfo().getTrackFile()
        Dart.waitFor {
            // Every file in the track folder is read; the spaces around each event name keep it
            // from matching inside longer names.
            val text = folder.listFiles().orEmpty().joinToString { it.readText() }
            " app/enter " in text && " app/leave " in text
        }
    }

    @Test
    fun developerPageShowsItsLayoutAndEndsTheApp() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Dart().send("toDeveloperPage")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(EnvActivity::class.java.name, intent.component?.className)

        // System.exit is refused here so that the test JVM lives on.
        var exitStatus: Int? = null
        val guard = object : SecurityManager() {
            // Every other permission passes, so the guard refuses only the exit.
            override fun checkPermission(perm: Permission?) {}
            override fun checkExit(status: Int) {
                exitStatus = status
                throw SecurityException("exit $status")
            }
        }
        val env = Robolectric.buildActivity(EnvActivity::class.java, intent)
        // Installed after the controller is built, so only create runs under the guard; this needs
        // a JVM that still allows setting a SecurityManager at run time.
        System.setSecurityManager(guard)
        try {
            // The refused exit surfaces here as the SecurityException; an exception with no exit
            // recorded is a real failure and is rethrown.
            env.create()
        } catch (e: RuntimeException) {
            if (exitStatus == null) throw e
        } finally {
            System.setSecurityManager(null)
        }
        assertEquals(0, exitStatus)
        // The page set its layout and finished itself before exiting with status 0.
        assertTrue(env.get().isFinishing)
        assertNotNull(env.get().findViewById<View>(R.id.env_selector))
    }
}
