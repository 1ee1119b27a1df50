/*
 * Follows an incoming link through the app's screens. SchemeFilterActivity finishes at once and
 * starts the splash screen. The splash later starts MainActivity with the link in a "link" extra,
 * and MainActivity sends a "jump" event to Flutter. The started helper pops the next started
 * activity from Robolectric's queue and checks its class, so each call consumes one start. The
 * second test covers the env link, which opens EnvActivity, and url and name extras, which open a
 * WebFragment in NavigationActivity.
 */
package com.telraren.dramax.link

import android.content.Intent
import android.net.Uri
import com.telraren.dramax.R
import com.telraren.dramax.activity.NavigationActivity
import com.telraren.dramax.biz.filter.SchemeFilterActivity
import com.telraren.dramax.biz.main.MainActivity
import com.telraren.dramax.biz.splash.SplashScreenActivity
import com.telraren.dramax.support.AppRunner
import com.telraren.dramax.support.Dart
import com.telraren.dramax.utils.EnvActivity
import com.telraren.dramax.web.WebFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppRunner::class)
class DeepLinkTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Starts are consumed in order; an empty queue gives null, which fails the class check.
     */
    private fun started(target: Class<*>): Intent {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(target.name, intent?.component?.className)
        return intent
    }

    private fun filter(intent: Intent) =
        Robolectric.buildActivity(SchemeFilterActivity::class.java, intent).create().get()

    @Test
    fun linkGoesThroughSplashAndMainToAFlutterJump() {
        val dart = Dart().listen()
        Robolectric.buildActivity(MainActivity::class.java).setup() // no link extras: no jump

        assertTrue(filter(Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).isFinishing)
        Robolectric.buildActivity(SplashScreenActivity::class.java, started(SplashScreenActivity::class.java)).setup()
        // The splash hands over after a delay, so the test waits until a start is queued.
        Dart.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val toMain = started(MainActivity::class.java)
        assertEquals(LINK, toMain.getStringExtra("link"))

        val created = System.currentTimeMillis()
        val main = Robolectric.buildActivity(MainActivity::class.java, toMain).setup()
        Dart.waitFor { dart.events("jump").isNotEmpty() }
        // Measured from just before main is set up, the first jump must take at least 2000 ms.
        assertTrue(System.currentTimeMillis() - created >= 2000) // a cold start gives Flutter 2 s
        assertEquals(listOf(LINK), dart.events("jump").map { JSONObject(it).getString("jump") })

        // a link reaching the running main screen goes on at once
        main.newIntent(Intent().putExtra("from", "filter").putExtra("link", "dramax://page/mine"))
        Dart.waitFor { dart.events("jump").size == 2 }
        // Events are kept in order, so index 1 is the link delivered to the running screen.
        assertEquals("dramax://page/mine", JSONObject(dart.events("jump")[1]).getString("jump"))
    }

    @Test
    fun envLinkOpensDeveloperPageAndUrlExtraOpensWebPage() {
        filter(Intent(Intent.ACTION_VIEW, Uri.parse("dramax://page/env")))
        val toSplash = started(SplashScreenActivity::class.java)
        Robolectric.buildActivity(MainActivity::class.java, toSplash).setup() // as splash hands the link on
        // The env link ends in EnvActivity rather than a Flutter jump.
        started(EnvActivity::class.java)

        val extras = Intent().putExtra("url", "https://example.org/help?a=1&b=2").putExtra("name", "Help")
        // An intent with no data, only url and name extras, also makes the filter finish at once.
        assertTrue(filter(extras).isFinishing)
        val nav = Robolectric.buildActivity(NavigationActivity::class.java, started(NavigationActivity::class.java)).setup().get()
        val web = nav.supportFragmentManager.findFragmentById(R.id.container) as WebFragment
        assertEquals("https://example.org/help?a=1&b=2", web.url)
        assertEquals("Help", web.pageName)
        // The web view loaded exactly the url extra, query string included.
        assertEquals(web.url, shadowOf(web.binding.web).lastLoadedUrl)
        // The page name is also used as the log tag.
        assertEquals("Help", web.logTag)
    }

    private companion object {
        const val LINK = "dramax://page/drama?id=7"
    }
}
