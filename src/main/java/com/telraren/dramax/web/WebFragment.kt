/*
 * Shows a web page in a WebView and routes each link it follows. onViewCreated sets up the view's
 * settings and loads url if it is non-empty. Its client loads http and https links in the same
 * view, sends mailto links to another app and only logs every other scheme. Its chrome client
 * animates the progress bar, sets logTag from pageName or the page title, and starts the file
 * picker. The pending picker callback is kept in fileCallback until onActivityResult answers it
 * for request code 100. Back presses step back through the WebView's history before the host
 * handles them.
 */
package com.telraren.dramax.web

import android.animation.ObjectAnimator
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.alibaba.android.arouter.facade.annotation.Route
import com.telraren.dramax.common.BaseViewBindFragment
import com.telraren.dramax.databinding.FragmentWebBinding
import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vbase.DeviceInfoManager
import com.telraren.dramax.infrastructure.vbase.Utils
import com.telraren.dramax.log.AppLog
import java.util.Locale
import java.util.regex.Pattern

/** The binding calls the page's WebView `web`. */
private val FragmentWebBinding.webView: WebView get() = web

@Route(path = "/page/web")
class WebFragment : BaseViewBindFragment<FragmentWebBinding>() {
    var url: String? = null

    var pageName: String? = null

    /**
     * The tag of this page's log lines: its name, or the title of the page shown.
     */
    var logTag: String? = null
        /**
         * Only setLogTag writes this, and setLogTag also logs each change.
         */
        private set

    /**
     * Holds at most one pending picker callback. A callback that gets replaced is first answered
     * with null, so it always receives a value.
     */
    var fileCallback: ValueCallback<Array<Uri>>? = null

    private fun setLogTag(tag: String?) {
        logTag = tag
        AppLog.instance.debug("WebFragment", "page $tag")
    }

    override fun createBinding(): FragmentWebBinding {
        return FragmentWebBinding.inflate(layoutInflater)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val webSetting = binding.webView.settings
        webSetting.javaScriptEnabled = true
        webSetting.useWideViewPort = true
        webSetting.loadWithOverviewMode = true
        webSetting.setSupportZoom(true)
        webSetting.builtInZoomControls = true
        webSetting.displayZoomControls = false
        webSetting.cacheMode = WebSettings.LOAD_NO_CACHE
        webSetting.allowFileAccess = true
        webSetting.javaScriptCanOpenWindowsAutomatically = true
        webSetting.loadsImagesAutomatically = true
        webSetting.savePassword = false
        webSetting.defaultTextEncodingName = "utf-8"

        // The device user agent is added to the WebView's own user agent only after the user has
        // agreed to the privacy terms.
        if (AppContext.requireAppInfo().isAgreeUserPrivacy()) {
            val currentUa = webSetting.userAgentString
            val customUa =
                DeviceInfoManager.getDeviceInfo().userAgent
            val userAgent = Utils.appendUserAgent(currentUa, customUa)
            webSetting.userAgentString = userAgent
        }
        binding.webView.webViewClient = object : WebViewClient() {
            override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                // initViews runs again on every history change, reloads included.
                initViews()
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val scheme = request.url.scheme!!
                // Pattern.matches must match the whole string, so "http" and "https" pass but
                // "httpx" does not.
                if (Pattern.matches(
                        "https?",
                        scheme.lowercase(Locale.getDefault())
                    )
                ) { // http&https
                    view.loadUrl(request.url.toString())
                } else if ("mailto" == scheme.lowercase(Locale.getDefault())) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, request.url)
                        view.context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        AppLog.instance.error(
                            "WebFragment",
                            "shouldOverrideUrlLoading exception thrown",
                            e
                        )
                    }
                } else {
                    val uri = request.url
                    Log.d("Web", "Unknown link: $uri")
                }
                // Every branch returns true, so the WebView never navigates on its own. Other
                // schemes, such as "tel", only produce a log line.
                return true
            }
        }
        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                binding.progress.visibility = View.VISIBLE
                binding.progress.alpha = 1.0f
                // Only a rise in progress is animated. For example, a report of 40 is ignored when
                // the bar already shows 70.
                if (binding.progress.progress < newProgress) {
                    val animatorProgress = ObjectAnimator.ofInt(binding.progress, "progress", newProgress).apply {
                        duration = 600
                    }
                    animatorProgress.start()
                    if (newProgress == 100) {
                        // The fade is checked 900 ms later (the 600 ms animation plus 300 ms) and
                        // runs only if the bar reached 100. Resetting the bar to 0 lets the next
                        // load start from empty.
                        binding.progress.postOnAnimationDelayed({
                            if (binding.progress.progress >= 100) {
                                binding.progress.animate()
                                    .alpha(0.0f)
                                    .setDuration(300)
                                    .withEndAction {
                                        binding.progress.visibility = View.GONE
                                        binding.progress.progress = 0
                                    }
                            }
                        }, animatorProgress.duration + 300)
                    }
                }
                super.onProgressChanged(view, newProgress)
            }

            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                // On the first page, a non-empty pageName wins over the title. Once there is
                // history to go back to, the page's own title is used.
                if (!view.canGoBack() && !TextUtils.isEmpty(pageName)
                ) {
                    setLogTag(pageName)
                } else {
                    setLogTag(title)
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                AppLog.instance.debug("WebFragment", "onShowFileChooser: fileChooserParams $fileChooserParams")
                if (fileCallback != null) {
                    fileCallback!!.onReceiveValue(null)
                    fileCallback = null
                }
                fileCallback = filePathCallback
                val intent = fileChooserParams!!.createIntent()
                try {
                    // 100 is the request code that onActivityResult checks for.
                    startActivityForResult(intent, 100)
                } catch (e: ActivityNotFoundException) {
                    // Returning false tells the WebView that no chooser was shown. fileCallback is
                    // cleared so that no stale callback stays held.
                    fileCallback = null
                    return false
                }
                return true
            }

        }
        if (!TextUtils.isEmpty(url)) {
            binding.webView.loadUrl(url!!)
        }

        // This sets the first tag, which onReceivedTitle later replaces.
        if (!TextUtils.isEmpty(pageName)) {
            setLogTag(pageName)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 100) {
            if (fileCallback != null) {
                // parseResult turns the picker's result into the chosen URIs, or null when nothing
                // was picked.
                val result = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                fileCallback!!.onReceiveValue(result)
            }
            // The callback is cleared for code 100 whether or not one was pending.
            fileCallback = null
        }
    }

    override fun isBackEnabled(): Boolean {
        return binding.webView.canGoBack()
    }

    override fun shouldRegisterRouter(): Boolean {
        return true
    }

    /**
     * Returns true when the press moved back in the page's history, and false so the host handles
     * it otherwise.
     */
    override fun handleBackPressed(): Boolean {
        if (isBackEnabled()) {
            binding.webView.goBack()
            return true
        }
        return false
    }

    override fun onDestroyView() {
        // The chrome client is detached and the WebView destroyed before the base class tears down
        // the view.
        binding.webView.webChromeClient = null
        binding.webView.destroy()
        super.onDestroyView()
    }
}
