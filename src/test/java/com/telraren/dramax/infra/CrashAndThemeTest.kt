/*
 * Tests the crash handler installed by CrashUtils.init and the theme settings of ThemeManager. The
 * handler installed by init wraps the recording handler set just before it. Network errors and
 * AndroidRuntimeException on a worker thread are swallowed, some with a toast. Any other error, or
 * any error on the main thread, goes on to the recording handler. The theme test checks the night
 * mode set for each AppTheme, and how isDarkTheme follows the night qualifier when the theme
 * follows the system.
 */
package com.telraren.dramax.infra

import android.os.Looper
import android.util.AndroidRuntimeException
import androidx.appcompat.app.AppCompatDelegate
import com.telraren.dramax.utils.AppTheme
import com.telraren.dramax.utils.CrashUtils
import com.telraren.dramax.utils.ThemeManager
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.telraren.dramax.support.AppRunner
import com.telraren.dramax.support.Dart
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(AppRunner::class)
class CrashAndThemeTest {

    @Test
    fun networkAndRuntimeCrashesSwallowedOthersPassedOn() {
        val passedOn = mutableListOf<Throwable>()
        // Set before init, so the handler that init installs has this one to pass crashes on to,
        // and passedOn records them.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
        try {
            CrashUtils.init(RuntimeEnvironment.getApplication())
            // This is the handler installed by init, not the recording one.
            val handler = Thread.getDefaultUncaughtExceptionHandler()!!
            val thread = Thread("worker")

            handler.uncaughtException(thread, SocketTimeoutException())
            Dart.waitFor { ShadowToast.getTextOfLatestToast() == "网络错误, 请稍后再试" }
            // Reset, so the next wait sees the toast from the SocketException and not the earlier
            // one.
            ShadowToast.reset()
            handler.uncaughtException(thread, SocketException())
            Dart.waitFor { ShadowToast.getTextOfLatestToast() == "网络错误, 请稍后再试" }
            // Both of these are swallowed as well; no toast is waited for.
            handler.uncaughtException(thread, UnknownHostException())
            handler.uncaughtException(thread, AndroidRuntimeException("view"))
            assertTrue(passedOn.isEmpty())

            val crash = IllegalStateException("bug")
            handler.uncaughtException(thread, crash)
            assertEquals(listOf<Throwable>(crash), passedOn)
            // the main thread cannot go on, so even a network error there crashes
            val onMain = SocketException()
            handler.uncaughtException(Looper.getMainLooper().thread, onMain)
            assertEquals(listOf(crash, onMain), passedOn)
        } finally {
            // Cleared so that neither handler stays installed for later tests in the same JVM.
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
    }

    @Test
    fun themeDarkByDefaultAppliedStoredAndFollowingTheSystem() {
        // Dark is the default before any theme is applied.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(ThemeManager.isDarkTheme())

        ThemeManager.applyTheme(AppTheme.Light)
        // Called with no argument after Light was applied, it leaves night mode off.
        ThemeManager.applyTheme()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertFalse(ThemeManager.isDarkTheme())

        ThemeManager.applyTheme(AppTheme.FollowBySystem)
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
        // While following the system, isDarkTheme changes with the night qualifier alone.
        RuntimeEnvironment.setQualifiers("+night")
        assertTrue(ThemeManager.isDarkTheme())
        RuntimeEnvironment.setQualifiers("+notnight")
        assertFalse(ThemeManager.isDarkTheme())
    }
}
