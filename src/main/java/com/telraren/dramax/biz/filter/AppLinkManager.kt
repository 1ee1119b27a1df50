/*
 * Carries an incoming deep-link intent past the splash screen and later turns it into an in-app
 * action. cacheIntent tags the filter intent with "from" and "link" extras and keeps it;
 * appendExtras copies the same two extras onto the next intent; transfer reads them back and
 * either opens EnvActivity or sends a jump event to Flutter on the main thread. cacheIntent must
 * run before appendExtras, or appendExtras adds nothing.
 */
package com.telraren.dramax.biz.filter

import android.content.Intent
import android.util.ArrayMap
import com.telraren.dramax.flutter.FlutterEventChannelStreamHandler
import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vbase.toJson
import com.telraren.dramax.log.AppLog
import com.telraren.dramax.utils.EnvActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AppLinkManager {
    /**
     * Returns the object itself, so every caller shares the one cachedIntent.
     */
    val instance get() = this


    /**
     * Set by cacheIntent, read by appendExtras, and cleared only when transfer handles a
     * filter-tagged intent.
     */
    private var cachedIntent: Intent? = null

    fun cacheIntent(cache: Intent) {
        AppLog.instance.debug("AppLinkManager", "set cache data ${cache.data}")
        cache.putExtra("from", "filter")
        // The string template turns a missing data Uri into the text "null" rather than leaving
        // the extra absent.
        cache.putExtra("link", "${cache.data}")
        cachedIntent = cache
    }

    /**
     * The extras come from the cached intent's data, not from the intent passed in.
     */
    fun appendExtras(intent: Intent) {
        cachedIntent?.let {
            intent.putExtra("from", "filter")
            intent.putExtra("link", "${it.data}")
        }
        AppLog.instance.debug("AppLinkManager", "append intent $intent")
    }

    fun transfer(appIntent: Intent, isColdStart: Boolean = true) {
        // Intents without the filter tag leave the cache untouched.
        if (appIntent.getStringExtra("from") == "filter") {
            val link = appIntent.getStringExtra("link")
            AppLog.instance.debug("AppLinkManager", "transfer intent from filter link $link")

            if (link == "dramax://page/env") {
                val context = AppContext.requireContext()
                val intent = Intent(AppContext.requireContext(), EnvActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } else {
                // The delay runs off the main thread so the caller is not blocked; the event
                // itself is posted on Main.
                CoroutineScope(Dispatchers.IO).launch {
                    // On a cold start, give the Flutter side time to come up before jumping
                    if (isColdStart) {
                        delay(2000L)
                    }
                    withContext(Dispatchers.Main) {
                        val params = ArrayMap<String, String?>()
                        // The link may be null here; it goes into the JSON payload as is.
                        params["jump"] = link
                        params["method"] = "jump"
                        FlutterEventChannelStreamHandler.sendEvent(params.toJson())
                    }
                }
            }
            // Clearing happens right away, before the delayed event fires; the coroutine already
            // holds the link.
            cachedIntent = null
        } else {
            AppLog.instance.debug("AppLinkManager", "transfer intent from other")
        }

    }

}
