/*
 * Drives the account calls Flutter makes over the bridge. These cover storing a login, reading
 * tokens back through pigeon, logging out, opening the login page, and the token check run when
 * Flutter is shown. ApiServer answers the app's requests and records them.
 */
package com.telraren.dramax.bridge

import com.telraren.dramax.biz.login.ui.LoginActivity
import com.telraren.dramax.biz.main.MainActivity
import com.telraren.dramax.flutter.pigeon.UserInfo
import com.telraren.dramax.flutter.pigeon.UserInfoApi
import com.telraren.dramax.infrastructure.passport.GuestToken
import com.telraren.dramax.infrastructure.passport.UserInfoManager
import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vbase.Utils
import com.telraren.dramax.support.ApiServer
import com.telraren.dramax.support.AppRunner
import com.telraren.dramax.support.Dart
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppRunner::class)
class AccountBridgeTest {
    @get:Rule
    val api = ApiServer()

    /**
     * The fields as Flutter sends them, with the expiry as a string of epoch seconds.
     */
    private fun login(expires: Long) = mapOf(
        "expires" to "$expires", "token" to "tok", "refreshToken" to "ref", "userId" to "42"
    )

    @Test
    fun loginSyncPigeonLogoutAndPopLogin() {
        val dart = Dart().listen()
        // A guest token valid for an hour is stored first, so the user info below pairs it with
        // the login.
        UserInfoManager.updateDeviceToken(GuestToken(7, "guest", "gref", Utils.currentTimeSeconds() + 3600))
        dart.send("syncLoginInfo", login(Utils.currentTimeSeconds() + 3600))
        assertEquals("tok", UserInfoManager.getUserToken())
        val event = JSONObject(dart.events("updateToken").single())
        // The single event carries the login status and the fields just stored, with userId under
        // uid.
        assertEquals(listOf("login", "tok", "ref", "42"), listOf("updateStatus", "token", "refreshToken", "uid").map(event::getString))

        // UserInfo pairs the user token with the guest token.
        assertEquals(listOf(UserInfo("tok", "guest")), pigeon("UserInfoApi.getUserInfo", UserInfoApi.codec))
        assertEquals(listOf("tok"), pigeon("UserInfoApi.getUserToken", UserInfoApi.codec))
        assertEquals(listOf("guest"), pigeon("UserInfoApi.getDeviceToken", UserInfoApi.codec))

        val record = File(AppContext.requireAppInfo().getTrackFile(), "record.log").apply { writeText("x") }
        // Logout empties both tokens and removes the record file from the track folder.
        dart.send("logout")
        assertEquals(listOf("", ""), listOf(UserInfoManager.getUserToken(), UserInfoManager.getDeviceToken()))
        assertFalse(record.exists())
        // the refresh starts again, as a guest
        assertTrue(api.takeRequest("/rest/v1/token").body.readUtf8().contains("\"authType\":\"3\""))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Sent with MainActivity current, so the login page is started from it.
        dart.send("launchPopLogin")
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun showFlutterClearsOnlyTokensStillExpired() {
        val dart = Dart()
        dart.send("syncLoginInfo", login(Utils.currentTimeSeconds() + 3600))
        // a valid user token stays; the expired guest token is cleared
        UserInfoManager.updateDeviceToken(GuestToken(7, "guest", "gref", 1))
        var sync = JSONObject(dart.call("showFlutter") as String)
        assertEquals("tok", sync.getString("token"))
        assertEquals("", UserInfoManager.getDeviceToken())

        // an expired user token whose refresh fails (the server answers 404) is cleared
        dart.send("syncLoginInfo", login(Utils.currentTimeSeconds() - 10))
        sync = JSONObject(dart.call("showFlutter") as String)
        assertEquals(listOf("", ""), listOf(sync.getString("token"), sync.getString("refreshToken")))
        // Confirms that the refresh request reached the server.
        api.takeRequest("/rest/v1/token")
    }
}
