package com.telraren.dramax.biz.main.bean

import androidx.annotation.Keep

// 封装弹窗数据及其状态
@Keep
data class WrapPopConfig(val isShow: Boolean, val popConfig: PopConfig? = null)
