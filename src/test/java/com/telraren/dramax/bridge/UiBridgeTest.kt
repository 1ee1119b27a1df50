/*
 * Exercises the UI methods of the bridge against a MainActivity that Robolectric builds and sets
 * up for each test instance. systemShare answers false when no activity takes the send intent.
 * Once a target is registered, it answers only when the chooser's result returns. Permission
 * popups, the loading panel, web navigation, vibration, back-to-top events, the developer page and
 * the home cover cache are each driven by Dart calls and checked through Robolectric shadows.
 * Calls whose answer comes later go through Pending; the rest use dart.send or dart.call.
 */
package com.telraren.dramax.bridge

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Vibrator
import android.os.VibratorManager
import android.os.VibrationEffect
import android.view.View
import android.widget.TextView
import com.telraren.dramax.R
import com.telraren.dramax.activity.NavigationActivity
import com.telraren.dramax.biz.main.MainActivity
import com.telraren.dramax.flutter.FlutterEventChannelStreamHandler
import com.telraren.dramax.support.AppRunner
import com.telraren.dramax.support.Dart
import com.telraren.dramax.utils.EnvActivity
import com.telraren.dramax.view.IndicatorPanel
import com.telraren.dramax.view.PermissionPopup
import com.tencent.mmkv.MMKV
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppRunner::class)
class UiBridgeTest {
    private val dart = Dart()
    /**
     * JUnit makes a new instance for each test, so each test starts with its own freshly set-up
     * activity.
     */
    private val main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun systemShareAnswersFromActivityResult() {
        val text = mapOf("shareType" to "Text", "shareContent" to "hi")
        assertEquals(false, dart.call("systemShare", text)) // no app takes it

        // Registers a fake activity that accepts ACTION_SEND for text and images, so the share now
        // has a target and a chooser is started.
        val other = ComponentName("com.example.other", "com.example.other.Share")
        shadowOf(main.packageManager).addActivityIfNotPresent(other)
        shadowOf(main.packageManager).addIntentFilterForActivity(other, IntentFilter(Intent.ACTION_SEND).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain"); addDataType("image/*")
        })
        // Pending rather than dart.call, because the answer comes only with the activity result,
        // which the test delivers further down.
        var share = Pending("systemShare", text)
        var started = shadowOf(main).nextStartedActivityForResult
        // The result is matched back to the share by this request code.
        assertEquals(1001, started.requestCode)
        // The started intent is a chooser; shareOf unwraps the send intent it carries.
        assertEquals("hi", shareOf(started.intent).getStringExtra(Intent.EXTRA_TEXT))
        assertFalse(share.answered)
        // Even a cancelled result answers true, just as RESULT_OK does below.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals(true, share.value)

        // an image file, by path or file:// address, goes through the app's FileProvider
        val image = File(main.cacheDir, "pic.png").apply { writeText("png") }
        for (content in listOf(image.path, Uri.fromFile(image).toString())) {
            share = Pending("systemShare", mapOf("shareType" to "Image", "shareContent" to content))
            started = shadowOf(main).nextStartedActivityForResult
            val sent = shareOf(started.intent)
            assertEquals("content://com.telraren.dramax.provider/cache/pic.png", sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
            assertEquals("image/*", sent.type)
            shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
            assertEquals(true, share.value)
        }
    }

    /**
     * Throws if the chooser carries no EXTRA_INTENT.
     */
    private fun shareOf(chooser: Intent) = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun permissionAlertShowsMessageElseDismisses() {
        // Status "0" with a desc shows a popup whose title is desc.
        dart.send("showPermissionAlert", mapOf("status" to "0", "desc" to "camera"))
        val popup = ShadowDialog.getLatestDialog() as PermissionPopup
        assertTrue(popup.isShowing)
        assertEquals("camera", popup.findViewById<TextView>(R.id.title)!!.text)
        // A second status "0" closes the first popup and shows a new one with the new desc.
        dart.send("showPermissionAlert", mapOf("status" to "0", "desc" to "album"))
        assertFalse(popup.isShowing)
        val second = ShadowDialog.getLatestDialog() as PermissionPopup
        assertEquals("album", second.findViewById<TextView>(R.id.title)!!.text)
        // Status "1" only dismisses the popup, so no desc is needed.
        dart.send("showPermissionAlert", mapOf("status" to "1"))
        assertFalse(second.isShowing)
        // a popup the user cancels (a touch outside, back) holds its activity no longer
        dart.send("showPermissionAlert", mapOf("status" to "0", "desc" to "mic"))
        (ShadowDialog.getLatestDialog() as PermissionPopup).cancel()
        // instance is the static reference that cancel() must clear, not just the visible popup.
        assertNull(PermissionPopup.instance)
    }

    /**
     * Returns the IndicatorPanel added directly to the activity's content view, or null when there
     * is none. singleOrNull also gives null if two were added, and the tests would read that as
     * none.
     */
    private fun panel(): IndicatorPanel? =
        main.findViewById<android.view.ViewGroup>(android.R.id.content)!!.let { content ->
            (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<IndicatorPanel>().singleOrNull()
        }

    @Test
    fun loadingShowsTipsAndAnswersOnCancelOrHide() {
        // Two tips at a 50 ms interval; waiting for "two" shows the panel moves on from the first
        // tip.
        val cancelled = Pending("showLoading", mapOf("isShow" to "1", "cancelable" to true, "tips" to listOf("one", "two"), "tipShowInterval" to 50))
        val shown = panel()!!
        Dart.waitFor { shown.tipsView.text == "two" }
        // The cancel button answers the pending show call with false and takes the panel off the
        // screen.
        shown.findViewById<View>(R.id.btn_cancel)!!.performClick()
        assertEquals(false, cancelled.value)
        assertNull(panel())

        val loading = Pending("showLoading", mapOf("isShow" to "1", "tips" to listOf("wait")))
        // Without cancelable, the cancel button is hidden.
        assertEquals(View.GONE, panel()!!.findViewById<View>(R.id.btn_cancel)!!.visibility)
        assertEquals("wait", panel()!!.tipsView.text)
        // After the hide call (isShow "0"), both the earlier show call and the hide call have
        // answered true, and the panel is gone.
        val hide = Pending("showLoading", mapOf("isShow" to "0"))
        assertEquals(listOf(true, true), listOf(loading.value, hide.value))
        assertNull(panel())
    }

    /**
     * Set by onBackToTop, which EventBus calls only while this instance is registered.
     */
    private var backToTop: FlutterEventChannelStreamHandler.BackToTop? = null

    @Subscribe
    fun onBackToTop(event: FlutterEventChannelStreamHandler.BackToTop) {
        backToTop = event
    }

    @Test
    fun webShakeBackToTopDeveloperPageAndHomeCache() {
        dart.send("goToWeb", mapOf("url" to "https://example.org/a"))
        var started = shadowOf(main).nextStartedActivity
        assertEquals(NavigationActivity::class.java.name, started.component!!.className)
        assertEquals("https://example.org/a", started.getStringExtra("url"))

        dart.send("nativeShake")
        // The default vibrator comes from VibratorManager, and its shadow records the id of the
        // predefined effect last played.
        val vibrator = (main.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        assertEquals(VibrationEffect.EFFECT_CLICK, shadowOf(vibrator).effectId)

        // Registered only around the backToTop call; the event must arrive before unregister,
        // because the assert comes after it.
        EventBus.getDefault().register(this)
        dart.send("backToTop")
        EventBus.getDefault().unregister(this)
        assertTrue(backToTop!!.enabled)

        dart.send("toDeveloperPage")
        started = shadowOf(main).nextStartedActivity
        assertEquals(EnvActivity::class.java.name, started.component!!.className)

        val covers = """{"cover":[{"filePath":"/c/1.png","url":"https://example.org/1.png"}]}"""
        // syncHomeCache returns the JSON string stored under this MMKV key unchanged.
        MMKV.defaultMMKV().putString("key_cache_home_cover", covers)
        assertEquals(covers, dart.call("syncHomeCache"))
    }
}
