/*
 * Starts the app under the project's Robolectric runner and checks that the splash screen, once
 * its work has run, starts MainActivity and finishes itself.
 */
package com.telraren.dramax

import android.os.Looper
import com.telraren.dramax.biz.main.MainActivity
import com.telraren.dramax.biz.splash.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.telraren.dramax.support.AppRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppRunner::class)
class AppStartTest {

    @Test
    fun appStartsAndSplashOpensMain() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is VmApplication)

        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // The sleep passes in real time; idling the main looper afterwards runs the tasks posted
        // to it meanwhile, including the start of the next activity.
        Thread.sleep(1300)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
