/*
 * Shows the system splash screen, waits one second, then opens MainActivity with any app-link
 * extras attached and finishes itself. The wait runs in a coroutine whose job onDestroy cancels,
 * so leaving the activity early stops the navigation.
 */
package com.telraren.dramax.biz.splash

import android.content.Intent
import android.os.Bundle
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.telraren.dramax.biz.filter.AppLinkManager
import com.telraren.dramax.biz.main.MainActivity
import com.telraren.dramax.common.BaseViewBindActivity
import com.telraren.dramax.databinding.ActivitySplashScreenBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashScreenActivity : BaseViewBindActivity<ActivitySplashScreenBinding>() {

    private var contentJob: Job? = null

    override fun createBinding(): ActivitySplashScreenBinding {
        return ActivitySplashScreenBinding.inflate(layoutInflater)
    }

    override fun onBindingReady(savedInstanceState: Bundle?) {
        super.onBindingReady(savedInstanceState)

        // This scope isn't tied to the activity lifecycle, so the job is kept for onDestroy to
        // cancel.
        contentJob = CoroutineScope(Dispatchers.Default).launch {
            delay(1000)

            // Switches back to the main thread before starting the next activity and finishing
            // this one.
            withContext(Dispatchers.Main) {
                navigateToMain()
            }
        }
    }

    private fun navigateToMain() {
        val mainIntent = Intent(this, MainActivity::class.java)
        AppLinkManager.instance.appendExtras(mainIntent)
        startActivity(mainIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash-screen library requires this call before super.onCreate.
        val splash = installSplashScreen()

        super.onCreate(savedInstanceState)

        // The condition is always false, so the system splash is removed as soon as the first
        // frame is drawn.
        splash.setKeepOnScreenCondition { false }
    }

    override fun onDestroy() {
        super.onDestroy()

        contentJob?.cancel()
    }
}
