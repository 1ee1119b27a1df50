/*
 * Checks the app-info calls Flutter makes: the version and device info, and values from the app
 * config, which is fetched from the server once and then served from a cache. It also covers the
 * ad type, which is asked for on every call, and the dark-mode and theme calls.
 */
package com.telraren.dramax.bridge

import androidx.appcompat.app.AppCompatDelegate
import com.telraren.dramax.flutter.pigeon.AppConfig
import com.telraren.dramax.flutter.pigeon.AppConfigApi
import com.telraren.dramax.support.ApiServer
import com.telraren.dramax.support.AppRunner
import com.telraren.dramax.support.Dart
import com.telraren.dramax.utils.AppTheme
import com.telraren.dramax.utils.ThemeManager
import com.telraren.dramax.utils.UpdateTheme
import okhttp3.mockwebserver.MockResponse
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import io.flutter.plugin.common.FlutterException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppRunner::class)
class AppInfoBridgeTest {
    @get:Rule
    val api = ApiServer()

    /**
     * A config response in which the cost and the pinned account both carry the given value, so a
     * cached answer can be told apart from a fresh one.
     */
    private fun config(cost: String) = MockResponse().setBody(
        """{"code":0,"data":{"mattingBeautyCost":"$cost","push":{"topAccid":"top$cost","hideAccid":["a","b"]},"im":{"appId":"im1"}}}"""
    )

    @Test
    fun appInfoAndConfigFromCacheOrApi() {
        val dart = Dart()
        assertEquals(255290, dart.call("getAppVersionCode"))
        val device = JSONObject(dart.call("getDeviceInfo") as String)
        assertEquals(listOf("com.telraren.dramax", "40", "255290"), listOf("bundle", "platform", "build").map(device::getString))

        // no config: neither cached nor served
        assertEquals("", dart.call("getPinnedConversationId"))
        for (method in listOf("getMattingBeautyCost", "getHideAccId")) {
            // With no config, these two fail on the Flutter side with code "-1", while the pinned
            // id above falls back to an empty string.
            assertEquals("-1", assertThrows(FlutterException::class.java) { dart.call(method) }.code)
        }
        // Only the config path is served; every other request gets 404.
        api.answer = { if (it.path == "/rest/v1/app/config") config("5") else MockResponse().setResponseCode(404) }
        assertEquals("5", dart.call("getMattingBeautyCost"))
        // from the cache now: the server's new value is not asked for
        api.answer = { config("9") }
        assertEquals("top5", dart.call("getPinnedConversationId"))
        assertEquals("[\"a\",\"b\"]", dart.call("getHideAccId"))
        assertEquals(listOf(AppConfig("im1")), pigeon("AppConfigApi.getAppConfig", AppConfigApi.codec))
        assertEquals(listOf("im1"), pigeon("AppConfigApi.getImAppId", AppConfigApi.codec))
    }

    @Test
    fun adTypeFromApiElseZero() {
        val dart = Dart()
        // Before any answer is set, the call gives 0.
        assertEquals(0, dart.call("getAdType"))
        api.answer = { MockResponse().setBody("""{"code":0,"data":{"type":2}}""") }
        assertEquals(2, dart.call("getAdType"))
        api.answer = { MockResponse().setBody("""{"code":0}""") }
        // An answer without data also gives 0, and the change from 2 shows that nothing is cached.
        assertEquals(0, dart.call("getAdType"))
    }

    /**
     * Themes received through EventBus, in order; EventBus finds the subscriber only because it is
     * public and annotated.
     */
    private val posted = mutableListOf<AppTheme>()

    @Subscribe
    fun onTheme(event: UpdateTheme) {
        posted += event.theme
    }

    @Test
    fun darkModeAndThemeStyle() {
        val dart = Dart()
        assertEquals(false, dart.call("isCurrentSystemDarkModel"))
        // Adding the night qualifier switches the system configuration that the call reads.
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals(true, dart.call("isCurrentSystemDarkModel"))

        EventBus.getDefault().register(this)
        try {
            // Each style sent must set the night mode and post the matching theme; an unknown
            // style follows the system.
            for ((style, theme, mode) in listOf(
                Triple("1", AppTheme.Light, AppCompatDelegate.MODE_NIGHT_NO),
                Triple("2", AppTheme.Dark, AppCompatDelegate.MODE_NIGHT_YES),
                Triple("x", AppTheme.FollowBySystem, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM),
            )) {
                dart.send("currentThemeStyle", mapOf("themeStyle" to style))
                assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
                assertEquals(theme, posted.last())
            }
            // stored: the next start applies it
            ThemeManager.applyTheme()
            assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
        } finally {
            // EventBus's default instance outlives the test, so this instance is unregistered even
            // when an assertion fails.
            EventBus.getDefault().unregister(this)
        }
    }
}
