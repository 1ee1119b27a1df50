/*
 * Bridges the main screen's lifecycle and window focus to Flutter, and reports popup clicks
 * through MainRepository. Events go out as JSON strings on the shared
 * FlutterEventChannelStreamHandler. Pause and resume arm hasFocusNotificationAreaFlag, so the next
 * checkIsHideByNotificationArea call is swallowed. Creation schedules one network-status push
 * after three seconds. Lifecycle callbacks arrive only once this object is added as an observer to
 * a LifecycleOwner.
 */
package com.telraren.dramax.biz.main.logic

import android.util.ArrayMap
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telraren.dramax.flutter.FlutterEventChannelStreamHandler
import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vbase.toJson
import com.telraren.dramax.log.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class MainViewModel(
    private val mainRepository: MainRepository,
) : ViewModel(), DefaultLifecycleObserver {
    // 生命周期切换后忽略下一次焦点变化
    var hasFocusNotificationAreaFlag: Boolean = false
    /**
     * Sends has_focus as the inverse of hasFocus: gaining focus (true) sends false, and losing it
     * sends true. While the flag is armed, the call only disarms it and sends nothing.
     */
    fun checkIsHideByNotificationArea(hasFocus: Boolean) {
        AppLog.instance.debug(
            tag,
            "checkIsHideByNotificationArea hasFocus : $hasFocus hasFocusNotificationAreaFlag : $hasFocusNotificationAreaFlag",
        )
        if (hasFocusNotificationAreaFlag) {
            hasFocusNotificationAreaFlag = false
            return
        }
        val message = ArrayMap<String, Any?>()
        message["method"] = "notification_focus"
        message["has_focus"] = !hasFocus
        FlutterEventChannelStreamHandler.instance.sendEvent(JSONObject(message).toString())
        hasFocusNotificationAreaFlag = false
    }

    /**
     * Sends status "1" when connected and "0" otherwise; the send moves to the main thread even
     * when called from the IO coroutine in onCreate.
     */
    private fun syncNetStateToFlutter() {
        val map = HashMap<String, String>()
        map["status"] = if (AppContext.requireAppInfo().isConnectInternet()) "1" else "0"
        map["method"] = "networkStatus"
        viewModelScope.launch(Dispatchers.Main) {
            FlutterEventChannelStreamHandler.instance.sendEvent(toJson(map))
        }
    }

    /**
     * Fire-and-forget: failures are logged, not rethrown, and the request is cancelled with
     * viewModelScope when the ViewModel is cleared.
     */
    fun popupClick(popupId: String) {
        viewModelScope.launch {
            try {
                mainRepository.popupClick(popupId)
            } catch (e: Exception) {
                AppLog.instance.error(tag, "popup click exception", e)
            }
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onCreate(owner)
        AppLog.instance.debug(tag, "onCreate")
        // If the ViewModel is cleared within the 3 s delay, the scope's cancellation skips the
        // sync.
        viewModelScope.launch(Dispatchers.IO) {
            delay(3_000)
            syncNetStateToFlutter()
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onDestroy(owner)
        AppLog.instance.debug(tag, "onDestroy")
        EventBus.getDefault().unregister(this)
    }

    override fun onPause(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onPause(owner)
        hasFocusNotificationAreaFlag = true
    }

    override fun onResume(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onResume(owner)
        hasFocusNotificationAreaFlag = true
    }

    override fun onStart(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onStart(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onStop(owner)
    }

    companion object {
        private const val tag = "MainViewModel"
    }
}
