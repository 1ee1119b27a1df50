package com.telraren.dramax.infrastructure.vbase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object KUtils {

    /**
     * Each call launches in a new scope tied to no lifecycle, so nothing cancels it.
     * Dispatchers.Main posts it, so the action runs later even when called from the main thread.
     */
    fun runOnUiThread(executable: () -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            executable()
        }
    }

    /**
     * Runs the specified action on the UI thread after the given delay.
     */
    fun runOnUiThreadDelayed(delay: Long, executable: (() -> Unit)) {
        // delay suspends rather than blocking an IO thread. The final call switches to Main.
        CoroutineScope(Dispatchers.IO).launch {
            // 创建一个延迟操作
            delay(delay)
            // 延迟后在主线程中更新 UI
            withContext(Dispatchers.Main) {
                executable()
            }
        }
    }
}
