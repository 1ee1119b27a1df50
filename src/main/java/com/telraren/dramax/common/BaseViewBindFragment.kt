/*
 * Base fragment that creates its view binding in onCreateView, paints the root with the background
 * colour, and makes the root consume every touch, hiding the keyboard on each press. It keeps
 * itself registered on the default EventBus while started, and injects itself through Router in
 * onCreate when shouldRegisterRouter returns true, before any view exists. Subclasses supply
 * createBinding and may override initViews, which runs once binding is set but before the touch
 * handling and the EventBus registration.
 */
package com.telraren.dramax.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import com.telraren.dramax.R
import com.telraren.dramax.infrastructure.vbase.Utils
import com.telraren.dramax.service.Router
import org.greenrobot.eventbus.EventBus

abstract class BaseViewBindFragment<T : ViewBinding> : Fragment() {

    open fun handleBackPressed(): Boolean = false

    abstract fun createBinding(): T

    lateinit var binding: T

    open fun isBackEnabled(): Boolean = false

    abstract fun shouldRegisterRouter(): Boolean

    /**
     * 初始化视图，子类可以重写以完成具体的UI初始化逻辑
     */
    open fun initViews() {}

    fun updateTitle(title: String) {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = createBinding()
        val root = binding.root
        // Passing a null theme reads the colour resource without applying any theme.
        root.setBackgroundColor(resources.getColor(R.color.background, null))
        initViews()

        root.apply {
            isFocusable = true
            isFocusableInTouchMode = true
            setOnTouchListener { v, event ->
                // 当点击发生时，我们总是返回 true 来消耗事件，
                // 这样事件就不会再穿透到底层的父组件。
                if (event.action == MotionEvent.ACTION_DOWN) {
                    Utils.hideKeyboard(activity, v)
                }
                true
            }
        }

        // Registered when the view is created, and again in onStart after the unregister in
        // onStop.
        setEventBusRegistered(true)
        return root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (shouldRegisterRouter()) {
            Router.instance.inject(this)
        }
    }

    override fun onPause() {
        Utils.hideKeyboard(activity, view)
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        setEventBusRegistered(true)
    }

    override fun onStop() {
        super.onStop()
        setEventBusRegistered(false)
    }

    // Eventbus Begin---------------------------------------------------------------------------------
    fun setEventBusRegistered(value: Boolean) {
        val bus = EventBus.getDefault()
        if (value) {
            try {
                if (!bus.isRegistered(this)) {
                    EventBus.getDefault().register(this)
                }
            } catch (exception: Exception) {
            }
        } else {
            if (bus.isRegistered(this)) {
                bus.unregister(this)
            }
        }
    }
    // Eventbus End---------------------------------------------------------------------------------

}
