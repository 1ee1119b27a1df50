/*
 * Keeps the app's shared Flutter engine alive across this fragment's lifetime: it recreates the
 * cached engine when it is missing before attaching, never destroys it with the host, and absorbs
 * IllegalStateException during view creation and teardown.
 */
package com.telraren.dramax.biz.main

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.telraren.dramax.VmApplication
import com.telraren.dramax.log.AppLog
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.engine.FlutterEngineCache

class MineFlutterFragment : FlutterFragment() {

    override fun onAttach(context: Context) {
        // 缓存中没有引擎时重新初始化
        if (FlutterEngineCache.getInstance().get("com.telraren.dramax") == null) {
            VmApplication.setupFlutterEngine()
        }
        // The existence check has to happen first because the superclass looks the engine up by
        // its cache id during attach.
        super.onAttach(context)
    }

    /**
     * Returning false leaves the cached engine running after the activity goes away, so the next
     * attach reuses it.
     */
    override fun shouldDestroyEngineWithHost() = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return try {
            super.onCreateView(inflater, container, savedInstanceState)
        } catch (e: IllegalStateException) {
            // A null view means the fragment shows nothing instead of crashing the host.
            null
        }
    }

    override fun onDestroyView() {
        try {
            super.onDestroyView()
        } catch (e: IllegalStateException) {
            AppLog.instance.error("MineFlutterFragment", "onDestroyView exception", e)
        }
    }
}
