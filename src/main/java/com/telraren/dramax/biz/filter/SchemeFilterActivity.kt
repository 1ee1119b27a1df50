/*
 * Entry activity for external links that shows no UI and finishes at once. A "url" extra is routed
 * to the in-app web page; otherwise the intent is cached in AppLinkManager and the app restarts at
 * the splash screen.
 */
package com.telraren.dramax.biz.filter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.telraren.dramax.biz.splash.SplashScreenActivity
import com.telraren.dramax.log.AppLog
import com.telraren.dramax.service.Router

class SchemeFilterActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val url = intent.getStringExtra("url")
        if (url == null) {
            val uri = intent.data
            AppLog.instance.debug("SchemeFilterActivity", "receive uri $uri")

            // Must precede appendExtras so the splash intent gets this intent's link.
            AppLinkManager.cacheIntent(intent)

            val splashIntent = Intent(this, SplashScreenActivity::class.java)
            AppLinkManager.appendExtras(splashIntent)
            startActivity(splashIntent)
        } else {
            val builder = Uri.Builder()
            builder.path("/page/web").appendQueryParameter("url", url)
            val name = intent.getStringExtra("name")
            // For example, with url set and name empty, the route is /page/web?url=… with no name
            // parameter.
            if (!TextUtils.isEmpty(name)) {
                builder.appendQueryParameter("name", name)
            }
            Router.getInstance().navigate(builder.build())
        }

        // Runs on both paths.
        finish()
    }
}
