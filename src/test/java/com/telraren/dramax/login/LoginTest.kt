/*
 * Drives the SMS login screen against a mock server that speaks protobuf. A number is entered and
 * /rest/v1/validator/sms answers with a ticket, which opens the code page. Six digits then send a
 * /rest/v1/token request, and its response stores the user's id, tokens and expiry. The answer
 * helper sets the server's responses, request waits for the next unseen protobuf request to a path
 * and records it in taken, and open keeps every built LoginActivity so the after-method can tear
 * down those still alive. Other tests cover number formatting and button state, failure toasts,
 * the resend countdown and when a code logs in.
 */
package com.telraren.dramax.login

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import com.telraren.dramax.R
import com.telraren.dramax.biz.login.ui.LoginActivity
import com.telraren.dramax.biz.main.MainActivity
import com.telraren.dramax.infrastructure.passport.UserInfoManager
import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vbase.Utils
import com.telraren.dramax.model.VMTP
import com.telraren.dramax.support.ApiServer
import com.telraren.dramax.support.AppRunner
import com.telraren.dramax.support.Dart
import com.telraren.dramax.view.IndicatorPanel
import com.tencent.mmkv.MMKV
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** The countdown reads the app's own clock: it is instrumented, so it follows Robolectric's. */
@RunWith(AppRunner::class)
@Config(instrumentedPackages = ["com.telraren.dramax.infrastructure.vbase"])
class LoginTest {
    @get:Rule val api = ApiServer()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The message goes out as its raw bytes, with a protobuf content type.
     */
    private fun proto(message: com.google.protobuf.MessageLite) = MockResponse()
        .setBody(Buffer().write(message.toByteArray())).setHeader("Content-Type", "application/x-protobuf")

    private fun isProto(request: RecordedRequest) = request.getHeader("Content-Type")!!.contains("protobuf")

    private fun ticket() = proto(VMTP.ValidatorSMSResponse.newBuilder().setTicket("T1").build())

    /** Answers SMS requests with [sms] and protobuf token requests with [token]; the rest 404. */
    private fun answer(sms: () -> MockResponse = ::ticket, token: () -> MockResponse = { MockResponse().setResponseCode(500) }) {
        api.answer = {
            when {
                it.path == "/rest/v1/validator/sms" -> sms()
                it.path == "/rest/v1/token" && isProto(it) -> token()
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    /**
     * Requests already returned by request, so identical requests to one path are told apart and
     * each is returned once.
     */
    private val taken = mutableListOf<RecordedRequest>()

    /** Waits, running the main looper, for the app's next protobuf request to [path]. */
    private fun request(path: String): RecordedRequest {
        var next: RecordedRequest? = null
        // Rereads the server's pending requests on every poll and keeps the first match in next
        // through also.
        Dart.waitFor { api.pending().firstOrNull { it.path == path && isProto(it) && it !in taken }.also { next = it } != null }
        return next!!.also { taken.add(it) }
    }

    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * inner reaches a view nested in a compound one, such as the EditText inside the mobile field;
     * the cast to T is unchecked.
     */
    private fun <T : View> LoginActivity.view(id: Int, inner: Int = 0): T =
        findViewById<View>(id)!!.let { if (inner == 0) it else it.findViewById<View>(inner)!! } as T

    /**
     * Only the latest toast is compared, so a matching toast that another one has replaced does
     * not count.
     */
    private fun toasted(text: Int) = Dart.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(text) }

    /** Enters a number and asks for the SMS; with a ticket the code page opens. */
    private fun sendSms(activity: LoginActivity) {
        activity.view<EditText>(R.id.input_mobile, R.id.input).setText("13812345678")
        activity.view<Button>(R.id.login_button).performClick()
    }

    private val opened = mutableListOf<ActivityController<LoginActivity>>()

    private fun open(intent: Intent? = null) =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().also { opened += it }

    /** Stops what the test left open, as a phone does: the pages leave the shared EventBus. */
    @After
    fun close() = opened.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }

    /**
     * Uses the default answers: SMS gets ticket T1 and token requests get 500.
     */
    private fun codePage(): ActivityController<LoginActivity> {
        answer()
        val controller = open()
        sendSms(controller.get())
        Dart.waitFor { controller.get().findViewById<View>(R.id.input_sms_code) != null }
        return controller
    }

    @Test
    fun loginBySms() {
        val dart = Dart().listen()
        val sent = CountDownLatch(1)
        // The SMS answer blocks on the latch for up to 10 s, holding the request open so the
        // loading IndicatorPanel can be seen before it is released.
        answer(sms = { sent.await(10, TimeUnit.SECONDS); ticket() }, token = {
            proto(VMTP.TokenResponse.newBuilder().setUserId(42).setToken("ut").setRefreshToken("rt").setExpires(7200).build())
        })
        // Drains activities started earlier, so the next one read is the one launched here.
        while (nextStarted() != null) {}
        // A Flutter "launchPopLogin" message opens the login screen.
        dart.send("launchPopLogin")
        var intent: Intent? = null
        Dart.waitFor { nextStarted()?.also { intent = it } != null }
        assertEquals(LoginActivity::class.java.name, intent!!.component!!.className)

        val activity = open(intent).get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        sendSms(activity)
        val sms = VMTP.ValidatorSMSRequest.parseFrom(request("/rest/v1/validator/sms").body.readByteArray())
        assertEquals("13812345678 VALIDATOR_LOGIN", "${sms.mobile} ${sms.source}")
        Dart.waitFor { content.children.any { it is IndicatorPanel } }
        sent.countDown()
        Dart.waitFor { activity.findViewById<View>(R.id.input_sms_code) != null }
        // Once the ticket arrives the panel is gone and the code page is one back-stack entry.
        assertFalse(content.children.any { it is IndicatorPanel })
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)

        // Typing the sixth digit starts the login without a button press.
        activity.view<EditText>(R.id.input_sms_code, R.id.input).setText("123456")
        val login = VMTP.TokenRequest.parseFrom(request("/rest/v1/token").body.readByteArray())
        // The request carries the number, ticket T1 as token, the typed code and fixed auth type,
        // source and platform.
        assertEquals("13812345678 T1 123456 SMS_CODE_AUTH CLIENT ANDROID",
            "${login.mobile} ${login.token} ${login.code} ${login.authType} ${login.source} ${login.device.platform}")
        Dart.waitFor { nextStarted()?.also { intent = it } != null }
        assertEquals(MainActivity::class.java.name, intent!!.component!!.className)
        assertEquals("42 ut rt", "${UserInfoManager.getUserId()} ${UserInfoManager.getUserToken()} ${UserInfoManager.getUserRefreshToken()}")
        // The stored expiry is an absolute time in seconds; minus now it must land within 10 s of
        // the 7200 s from the response.
        val expiry = MMKV.defaultMMKV().getLong("key_user_token_expires", 0) - Utils.currentTimeSeconds()
        assertTrue("expiry in $expiry s", expiry in 7190..7200)
        // Flutter gets exactly one updateToken event, with status login.
        assertTrue(dart.events("updateToken").single().contains("\"updateStatus\":\"login\""))
    }

    @Test
    fun mobileInputFormatsAndGatesTheButton() {
        val controller = open()
        val activity = controller.get()
        val input = activity.view<EditText>(R.id.input_mobile, R.id.input)
        val button = activity.view<Button>(R.id.login_button)
        // The enabled look: a 0xFF111111 background fill and whiteLabel text.
        fun black() = (button.background as GradientDrawable).color!!.defaultColor == 0xFF111111.toInt() &&
            button.currentTextColor == app.getColor(R.color.whiteLabel)

        input.setText("1381234567")
        // Digits are grouped 3-4-4 as they are typed, and ten digits keep the button off.
        assertEquals("138 1234 567", input.text.toString())
        assertFalse(button.isEnabled || black())
        input.text.insert(input.text.length, "8")
        assertEquals("138 1234 5678", input.text.toString())
        assertTrue(button.isEnabled && black())
        // Non-digits are dropped and only the first 11 digits kept: 86138123456 shows as "861 3812
        // 3456".
        input.setText("+86-138a12345678 9")
        assertEquals("861 3812 3456", input.text.toString())
        input.setText("1381")
        input.text.insert(3, "5")
        // Inserting 5 at index 3 of "1381" gives 13851, shown as "138 51", and the cursor moves
        // past the space to 5, just after the new digit.
        assertEquals("138 51 | 5", "${input.text} | ${input.selectionStart}")
        assertFalse(button.isEnabled || black())
        // A disabled button uses the nextStep text color.
        assertEquals(app.getColor(R.color.nextStep), button.currentTextColor)

        // Agreement is set first so that closing the page can be seen to clear it.
        AppContext.requireAppInfo().setAgreeUserPrivacyForLogin(true)
        activity.view<View>(R.id.close_login_button).performClick()
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        assertFalse(AppContext.requireAppInfo().isAgreeUserPrivacyForLogin())
    }

    @Test
    fun smsFailuresToast() {
        // Read each time the SMS answer runs, so a change applies to the next request.
        var code = 429
        answer(sms = { MockResponse().setResponseCode(code) })
        val activity = open().get()
        sendSms(activity)
        // 429 gives the limit toast and 500 the generic one.
        toasted(R.string.sms_reached_limit)
        code = 500
        activity.view<Button>(R.id.login_button).performClick()
        toasted(R.string.send_sms_failed)
        // Neither failure opens the code page.
        assertNull(activity.findViewById<View>(R.id.input_sms_code))
    }

    @Test
    fun codeCountsDownThenOffersResend() {
        val activity = codePage().get()
        val label = activity.view<TextView>(R.id.retry_label)
        val retry = activity.view<View>(R.id.retry_button)
        // The label counts down from 60 s, and the retry button stays hidden until it ends.
        Dart.waitFor { label.text == "Resend code in 60 s" && retry.visibility == View.GONE }
        // The countdown follows Robolectric's clock: after 30 s it shows 30, and 31 s more take it
        // past zero.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        Dart.waitFor { label.text == "Resend code in 30 s" }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        Dart.waitFor { retry.visibility == View.VISIBLE && label.visibility == View.GONE }
        // Resend starts the count again from 60 and shows the label again.
        retry.performClick()
        Dart.waitFor { label.text == "Resend code in 60 s" && label.visibility == View.VISIBLE && retry.visibility == View.GONE }
    }

    @Test
    fun codeInputLogsInOncePerCodeAndToastsFailures() {
        // Read per token request, so each step picks its own failure code.
        var status = 400
        // The user reads the SMS in another app, then comes back.
        val activity = codePage().pause().stop().restart().start().resume().get()
        // Token answers are set after the page is open, replacing the default that codePage set
        // up.
        answer(token = { MockResponse().setResponseCode(status) })
        val input = activity.view<EditText>(R.id.input_sms_code, R.id.input)
        input.setText("12a34567")
        // Non-digits are stripped and the code cut to six digits: "12a34567" becomes "123456".
        assertEquals("123456", input.text.toString())
        assertEquals("123456", VMTP.TokenRequest.parseFrom(request("/rest/v1/token").body.readByteArray()).code)
        // 400 maps to the invalid-code toast.
        toasted(R.string.invalid_sms_code)
        // Setting a code that was already sent starts no new request.
        input.setText("123456")
        // Five digits are not enough to log in.
        input.setText("65432")
        input.text.insert(2, "1") // six digits, but the cursor is not at the end: no login
        status = 423
        input.setText("654321")
        assertEquals("654321", VMTP.TokenRequest.parseFrom(request("/rest/v1/token").body.readByteArray()).code)
        // 423 maps to the forbidden-account toast.
        toasted(R.string.account_forbidden)
        status = 500
        input.setText("111111")
        // 500 maps to the generic login-failed toast.
        toasted(R.string.login_failed)
        assertEquals("111111", VMTP.TokenRequest.parseFrom(request("/rest/v1/token").body.readByteArray()).code)
        // The three reads above took every token request, so the repeated code and the mid-cursor
        // code sent nothing.
        assertEquals(listOf<RecordedRequest>(), api.pending().filter { it.path == "/rest/v1/token" && isProto(it) && it !in taken })
        // No failure ever started MainActivity.
        assertTrue(generateSequence { nextStarted() }.none { it.component!!.className == MainActivity::class.java.name })
    }
}
