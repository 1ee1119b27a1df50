/*
 * Base dialog that creates its view binding in onCreate and sets it as the content view. It then
 * centres the window and dims what lies behind it by half. setupViews is called last, so
 * subclasses find binding ready there.
 */
package com.telraren.dramax.common

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import androidx.appcompat.app.AppCompatDialog
import androidx.viewbinding.ViewBinding

abstract class BaseViewBindDialog<T : ViewBinding> protected constructor(context: Context) : AppCompatDialog(context, 0) {

    lateinit var binding: T


    abstract fun createBinding(): T

    /**
     * 子类实现此方法，用于初始化视图
     */
    abstract fun setupViews()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 初始化 ViewBinding
        binding = createBinding()
        setContentView(binding.root)

        // 通用 Dialog 配置
        window?.setGravity(Gravity.CENTER)
        window?.setDimAmount(0.5f)

        setupViews()
    }
}
