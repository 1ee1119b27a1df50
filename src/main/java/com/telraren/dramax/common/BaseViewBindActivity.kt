/*
 * Base activity that creates its view binding during onCreate and logs each lifecycle callback
 * under the BaseActivity tag with the activity's local class name. onCreate calls super first,
 * then createBinding, sets the binding's root as the content view, and only then calls
 * onBindingReady, whose default applies translucent system bars. Subclasses can change that last
 * step by overriding applySystemBars or onBindingReady.
 */
package com.telraren.dramax.common

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import com.telraren.dramax.log.AppLog
import com.telraren.dramax.utils.SystemBarHelper

abstract class BaseViewBindActivity<T : ViewBinding> : AppCompatActivity() {

    companion object {
        const val TAG = "BaseActivity"
    }

    /**
     * Set in onCreate, so reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var binding: T

    abstract fun createBinding(): T
    /**
     * Runs after the content view is set, so subclasses can use binding here; an override that
     * skips super also skips applySystemBars.
     */
    open fun onBindingReady(savedInstanceState: Bundle?) {
        applySystemBars()
    }

    open fun applySystemBars() {
        SystemBarHelper.instance.setTranslucent(this)
    }

    private fun initBinding(savedInstanceState: Bundle?) {
        binding = createBinding()
        setContentView(binding.root)
        onBindingReady(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initBinding(savedInstanceState)
        AppLog.instance.debug(TAG, "onCreate ${this.localClassName}")
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLog.instance.debug(TAG, "onDestroy ${this.localClassName}")
    }

    override fun onPause() {
        super.onPause()
        AppLog.instance.debug(TAG, "onPause ${this.localClassName}")
    }

    override fun onRestart() {
        super.onRestart()
        AppLog.instance.debug(TAG, "onRestart ${this.localClassName}")
    }

    override fun onResume() {
        super.onResume()
        AppLog.instance.debug(TAG, "onResume ${this.localClassName}")
    }

    override fun onStart() {
        super.onStart()
        AppLog.instance.debug(TAG, "onStart ${this.localClassName}")
    }

    override fun onStop() {
        super.onStop()
        AppLog.instance.debug(TAG, "onStop ${this.localClassName}")
    }
}
