/*
 * Checks what MainActivity tells its Flutter engine, the one cached under ENGINE, and
 * Dart().listen() records each event by name. The events are tab-bar visibility at creation,
 * window focus changes, the result of a native share and the network status. The test first
 * removes the cached engine to see the fragment build and register a new one. It then calls the
 * METHODS channel from the Dart side to start a share and answers the chooser as the system would.
 * Last, it recreates the activity to check that the fragment is restored and not added a second
 * time.
 */
package com.telraren.dramax.main

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import com.telraren.dramax.R
import com.telraren.dramax.biz.main.MainActivity
import com.telraren.dramax.biz.main.MineFlutterFragment
import com.telraren.dramax.support.AppRunner
import com.telraren.dramax.support.Dart
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppRunner::class)
class MainScreenTest {
    private val cache = FlutterEngineCache.getInstance()

    @Test
    fun mainScreenHostsFlutterAndTellsItTabBarFocusNetworkAndShareResult() {
        val dart = Dart().listen()
        // The engine must already be cached before the screen exists; keeping it shows that the
        // new one differs.
        val lost = cache.get(ENGINE)!!
        cache.remove(ENGINE)
        val created = System.currentTimeMillis()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()

        // the fragment recreated the engine the cache had lost, and runs on it
        val fragment = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as MineFlutterFragment
        assertNotSame(lost, cache.get(ENGINE))
        assertSame(cache.get(ENGINE), fragment.flutterEngine)
        // Creation sends exactly one isShowTabBar event.
        assertEquals(1, dart.events("isShowTabBar").size)

        // the first focus change after a resume or a pause is not sent; has_focus is the inverse
        main.onWindowFocusChanged(true)
        main.onWindowFocusChanged(false)
        main.onWindowFocusChanged(true)
        controller.pause()
        main.onWindowFocusChanged(false)
        controller.resume()
        main.onWindowFocusChanged(true)
        main.onWindowFocusChanged(false)
        // Traced: after setup true is dropped, then false and true are sent; after the pause false
        // is dropped; after the resume true is dropped and false is sent. So false, true, false
        // arrive as true, false, true.
        assertEquals(
            listOf(true, false, true),
            dart.events("notification_focus").map { JSONObject(it).getBoolean("has_focus") },
        )

        // a share result (request 1001) answers the pending systemShare call
        val app = RuntimeEnvironment.getApplication()
        // A resolvable ACTION_SEND target lets the share chooser start under Robolectric.
        val sender = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "Share" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), sender)
        val codec = StandardMethodCodec.INSTANCE
        var shared: Any? = null
        val call = MethodCall("systemShare", mapOf("shareType" to "Text", "shareContent" to "hello"))
        // Sent as if from Dart; the reply callback decodes and stores the result.
        cache.get(ENGINE)!!.dartExecutor.dartSide.send(METHODS, codec.encodeMethodCall(call)) { shared = codec.decodeEnvelope(it!!) }
        val chooser = shadowOf(main).nextStartedActivityForResult
        assertEquals(1001, chooser.requestCode)
        // The call stays unanswered until the chooser returns.
        assertNull(shared)
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        // RESULT_OK with no data answers true.
        assertEquals(true, shared)

        // the network status goes to Flutter 3 s after creation (main screens of earlier tests
        // in the JVM may send theirs before)
        var seen = 0
        // Passes only on a poll that sees a new networkStatus event at least 3000 ms after
        // creation; seen is updated each poll, so an earlier event does not count.
        Dart.waitFor {
            val sent = dart.events("networkStatus").size
            (sent > seen && System.currentTimeMillis() - created >= 3000).also { seen = sent }
        }
        // The status sent here is "0".
        assertEquals("0", JSONObject(dart.events("networkStatus").last()).getString("status"))

        // a recreated main screen (a rotation) keeps the one restored Flutter fragment
        controller.recreate()
        // After recreation there is still exactly one MineFlutterFragment.
        assertEquals(1, controller.get().supportFragmentManager.fragments.filterIsInstance<MineFlutterFragment>().size)
    }

    private companion object {
        const val ENGINE = "com.telraren.dramax"
        const val METHODS = "com.telraren.dramax/flutterNative"
    }
}
