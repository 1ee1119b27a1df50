/*
 * Walks the start from the splash screen to the main screen, with no assertions beyond its waits
 * and non-null checks. Dart listens before any activity starts, so no event is missed. Each
 * started intent is taken from the shadow application and built into the next activity. The screen
 * is drawn only after a networkStatus event has reached Flutter.
 */
package com.telraren.dramax

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.telraren.dramax.biz.main.MainActivity
import com.telraren.dramax.biz.splash.SplashScreenActivity
import com.telraren.dramax.support.Dart
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.telraren.dramax.support.AppRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host, as the README's start command runs it: Robolectric creates the
 * manifest's VmApplication and launches the launcher activity as a phone would. Prints the
 * activities started and the events sent to Flutter, and writes a PNG of the main screen.
 */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("application created: ${app.javaClass.name}")
        val dart = Dart().listen()

        // Uses the manifest's launcher intent, so the splash gets the same intent a phone's
        // launcher would send.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, launch).setup().get()
        println("activity started: ${splash.javaClass.name}")
        Thread.sleep(1200)
        shadowOf(Looper.getMainLooper()).idle()

        val next = shadowOf(app).nextStartedActivity
        println("activity started: ${next.component?.className}")
        // Built from the started intent, so MainActivity receives the extras the splash put on it.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        Dart.waitFor(seconds = 5) { dart.events("networkStatus").isNotEmpty() }
        dart.events.forEach { println("event to Flutter: $it") }

        // The path is relative, so it resolves against the test's working directory.
        val png = File("target/main-screen.png").absoluteFile
        png.outputStream().use { screenshot(main.window.decorView).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("main screen: $png")
    }

    private fun screenshot(view: View): Bitmap {
        // Needs a laid-out view, since a width or height of 0 makes createBitmap throw. The NATIVE
        // graphics mode is what makes draw really fill the bitmap. PNG is lossless, so the quality
        // of 100 is ignored.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
