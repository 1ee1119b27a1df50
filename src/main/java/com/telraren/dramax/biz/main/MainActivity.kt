/*
 * Hosts the app's Flutter UI inside an activity whose layout comes from a view binding, with a
 * MineFlutterFragment in the fragment container. onBindingReady builds or recovers that fragment,
 * registers the view model as a lifecycle observer, notifies Flutter over the event channel and
 * passes the launch intent to AppLinkManager. Activity callbacks such as results, new intents,
 * post-resume, permission results, memory trimming and user-leave hints are then forwarded to the
 * fragment. Because flutterFragment is lateinit, onBindingReady must run before any of those
 * forwarding callbacks.
 */
package com.telraren.dramax.biz.main

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.ArrayMap
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.activity.viewModels
import com.alibaba.android.arouter.facade.annotation.Route
import com.telraren.dramax.R
import com.telraren.dramax.biz.filter.AppLinkManager
import com.telraren.dramax.biz.main.logic.MainRepository
import com.telraren.dramax.biz.main.logic.MainViewModel
import com.telraren.dramax.common.BaseViewBindActivity
import com.telraren.dramax.common.BaseViewModelFactory
import com.telraren.dramax.databinding.ActivityMainBinding
import com.telraren.dramax.flutter.FlutterEventChannelStreamHandler
import com.telraren.dramax.flutter.ShareResultManager
import com.telraren.dramax.infrastructure.vbase.toJson
import com.telraren.dramax.log.AppLog
import com.telraren.dramax.service.Router
import com.telraren.dramax.view.PermissionPopup
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.TransparencyMode
import org.greenrobot.eventbus.EventBus

// 注意：这里使用 BaseViewBindActivity，并传入类型参数
@Route(path = "/page/main")
class MainActivity : BaseViewBindActivity<ActivityMainBinding>() {

    /**
     * Assigned once per activity instance in onBindingReady, either to the newly built fragment or
     * to the one the fragment manager restored.
     */
    private lateinit var flutterFragment: MineFlutterFragment
    /**
     * Created lazily through the factory with a new MainRepository; viewModels keeps the instance
     * across configuration changes, so the repository is built only once for the activity's scope.
     */
    val viewModel: MainViewModel by viewModels {
        BaseViewModelFactory { MainViewModel(MainRepository()) }
    }

    companion object {
        private const val TAG = "MainActivity"
    }

    override fun createBinding(): ActivityMainBinding {
        return ActivityMainBinding.inflate(layoutInflater)
    }

    override fun onBindingReady(savedInstanceState: Bundle?) {
        super.onBindingReady(savedInstanceState)
        // The fragment attaches to the engine cached under "com.telraren.dramax" instead of creating
        // its own, and MineFlutterFragment recreates that engine when it is missing.
        flutterFragment = FlutterFragment.CachedEngineFragmentBuilder(MineFlutterFragment::class.java, "com.telraren.dramax")
            .transparencyMode(TransparencyMode.opaque)
            .shouldAttachEngineToActivity(true)
            .build()
        // After a recreation the fragment manager has restored the fragment, which is kept instead.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, flutterFragment).commit()
        } else {
            // The builder instance created above is dropped here; the cast expects the container
            // to still hold a MineFlutterFragment and throws if it holds null or another type.
            flutterFragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as MineFlutterFragment
        }
        // Adding the view model as an observer lets it receive this activity's lifecycle events
        // from now on.
        registerViewModelObserver()
        // Sends a map with method "isShowTabBar" to Flutter over the event channel, serialized by
        // toJson.
        val hashMap = ArrayMap<String, Any>()
        hashMap["method"] = "isShowTabBar"
        FlutterEventChannelStreamHandler.instance.sendEvent(toJson(hashMap))
        // The launch intent goes through the one-argument form, while onNewIntent passes an extra
        // false for later intents.
        AppLinkManager.instance.transfer(intent)
    }

    /**
     * Draws content behind a transparent status bar with dark status icons; the legacy flags cover
     * older releases, and on API 30+ the insets controller sets the same light appearance.
     */
    override fun applySystemBars() {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Passing APPEARANCE_LIGHT_STATUS_BARS as both value and mask sets just that bit and
            // leaves the other appearance bits unchanged.
            window.decorView.windowInsetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
    }

    fun registerViewModelObserver() {
        lifecycle.addObserver(viewModel)
    }

    /**
     * Logs every extra as key, value and runtime class name; a null value prints as "null (null)".
     */
    private fun logIntentExtras(extras: Bundle?) {
        if (extras == null) {
            AppLog.instance.debug(TAG, "Intent has no extras data.")
            return
        }

        AppLog.instance.debug(TAG, "--- Intent Extras Start ---")
        for (key in extras.keySet()) {
            val value = extras.get(key)
            val logMessage = "Key: $key, Value: $value (${value?.javaClass?.name})"
            AppLog.instance.debug(TAG, logMessage)
        }
        AppLog.instance.debug(TAG, "--- Intent Extras End ---")
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is logged at error level before any handler sees it.
        AppLog.instance.error(TAG, "requestCode $requestCode, resultCode $resultCode, data $data")
        logIntentExtras(data?.extras)
        // ShareResultManager gets the result first; when it returns true the result is consumed
        // and Flutter never receives it.
        if (ShareResultManager.handleActivityResult(requestCode, resultCode)) {
            return
        }
        flutterFragment.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Flutter sees the new intent before AppLinkManager handles it.
        flutterFragment.onNewIntent(intent)
        AppLinkManager.instance.transfer(intent, false)
    }

    override fun onPostResume() {
        super.onPostResume()
        flutterFragment.onPostResume()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The permission popup is dismissed only while Router reports a current activity, and any
        // exception from dismiss is logged and swallowed so the result still reaches Flutter
        // below.
        if (Router.getInstance().currentActivity != null) {
            try {
                PermissionPopup.getInstance().dismiss()
            } catch (exception: Exception) {
                AppLog.instance.error(TAG, "exception occur", exception)
            }
        }

        flutterFragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Each memory-trim level is passed on so the Flutter side can react to it as well.
        flutterFragment.onTrimMemory(level)
    }

    override fun onUserLeaveHint() {
        flutterFragment.onUserLeaveHint()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Each focus change is handed to the view model along with the new focus state.
        viewModel.checkIsHideByNotificationArea(hasFocus)
    }

}
