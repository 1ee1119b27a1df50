package com.telraren.dramax.web

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.telraren.dramax.R
import com.telraren.dramax.activity.NavigationActivity
import com.telraren.dramax.service.Router
import com.telraren.dramax.support.AppRunner
import com.telraren.dramax.support.Dart
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(AppRunner::class)
class WebPageTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun NavigationActivity.web() = supportFragmentManager.findFragmentById(R.id.container) as WebFragment

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val chooserParams = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    /** The host has no WebView provider; this one parses a chooser result as the platform's does. */
    private fun <T> withChooserResultParser(block: () -> T): T {
        val loader = WebView::class.java.classLoader
        val statics = Proxy.newProxyInstance(loader, arrayOf(Class.forName("android.webkit.WebViewFactoryProvider\$Statics"))) { _, _, args ->
            (args[1] as Intent?)?.data?.takeIf { args[0] == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
        val provider = Proxy.newProxyInstance(loader, arrayOf(Class.forName("android.webkit.WebViewFactoryProvider"))) { _, _, _ -> statics }
        val factory = Class.forName("android.webkit.WebViewFactory")
        ReflectionHelpers.setStaticField(factory, "sProviderInstance", provider)
        try {
            return block()
        } finally {
            ReflectionHelpers.setStaticField(factory, "sProviderInstance", null)
        }
    }

    @Test
    fun goToWebShowsThePageFollowsLinksAndAnswersTheFileChooserOnce() {
        val nav = Robolectric.buildActivity(NavigationActivity::class.java).setup().get()
        Dart().send("goToWeb", mapOf("url" to "https://example.org/a?x=1&y=2"))
        ShadowLooper.idleMainLooper()
        val web = nav.web()
        val view = web.binding.web
        assertEquals("https://example.org/a?x=1&y=2", web.url)
        assertEquals(web.url, shadowOf(view).lastLoadedUrl)

        // http(s) loads in the view, mailto opens an activity, other schemes are dropped
        val client = shadowOf(view).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(view, request("HTTPS://example.org/b")))
        assertEquals("HTTPS://example.org/b", shadowOf(view).lastLoadedUrl)
        assertTrue(client.shouldOverrideUrlLoading(view, request("mailto:help@example.org")))
        assertEquals("mailto:help@example.org", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(client.shouldOverrideUrlLoading(view, request("tel:123")))
        assertTrue(client.shouldOverrideUrlLoading(view, request("httpx://example.org/c")))
        assertEquals("HTTPS://example.org/b", shadowOf(view).lastLoadedUrl)
        assertNull(shadowOf(app).nextStartedActivity)

        // a second chooser cancels the first; the result (request 100) answers once
        val chrome = shadowOf(view).webChromeClient
        val answers = mutableListOf<List<Uri>?>()
        val answer = ValueCallback<Array<Uri>> { answers += it?.toList() }
        assertTrue(chrome.onShowFileChooser(view, answer, chooserParams))
        assertTrue(chrome.onShowFileChooser(view, answer, chooserParams))
        val picked = Uri.parse("content://media/image/7")
        withChooserResultParser {
            val started = shadowOf(nav).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            shadowOf(nav).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
            web.onActivityResult(100, Activity.RESULT_OK, Intent().setData(picked))
        }
        assertEquals(listOf(null, listOf(picked)), answers)
    }

    @Test
    fun backGoesThroughTheHistoryThenAsksForASecondPressWithin3s() {
        Robolectric.buildActivity(Activity::class.java).setup()
        Router.getInstance().navigate("/page/web?url=https%3A%2F%2Fexample.org%2F&name=Help")
        val nav = Robolectric.buildActivity(NavigationActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val web = nav.web()
        val view = web.binding.web
        assertEquals("https://example.org/", shadowOf(view).lastLoadedUrl)

        // the first page keeps its name as log tag, later pages take their title
        val chrome = shadowOf(view).webChromeClient
        chrome.onReceivedTitle(view, "Start")
        assertEquals("Help", web.logTag)
        shadowOf(view).pushEntryToHistory("https://example.org/")
        shadowOf(view).pushEntryToHistory("https://example.org/b")
        chrome.onReceivedTitle(view, "Page B")
        assertEquals("Page B", web.logTag)

        nav.onBackPressed() // the page goes back
        ShadowLooper.idleMainLooper()
        assertEquals(1, shadowOf(view).goBackInvocations)
        assertEquals(0, ShadowToast.shownToastCount())

        nav.onBackPressed() // at the root: a toast asks for a second press
        ShadowLooper.idleMainLooper()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        nav.lastBackPressTime -= 3100 // the second press comes too late: toast again
        nav.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(nav.isFinishing)
        nav.onBackPressed() // within 3 s: exit
        assertTrue(nav.isFinishing)
    }
}
