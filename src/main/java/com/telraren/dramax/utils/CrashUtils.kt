package com.telraren.dramax.utils

import android.app.Application
import android.os.Looper
import android.util.AndroidRuntimeException
import com.telraren.dramax.infrastructure.vbase.ToastUtils
import com.telraren.dramax.log.AppLog
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object CrashUtils: Thread.UncaughtExceptionHandler {
  /**
   * 系统默认的异常处理类
   */
  @JvmField
  var defaultHandler: Thread.UncaughtExceptionHandler? = null


  fun init(application: Application) {
    // 获取系统默认UncaughtException处理器
    defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler(this)
  }

  override fun uncaughtException(t: Thread, e: Throwable) {
    AppLog.instance.fatal(TAG, " ***uncaughtException*** ", e)

    // These four cases return without calling the previous handler, so they skip its default crash
    // handling. The main thread cannot go on after an uncaught exception, so it always crashes.
    when {
      t === Looper.getMainLooper().thread -> {
        ToastUtils.showShortToast("很抱歉，示例应用出现异常，即将退出.")
      }

      e is SocketTimeoutException -> {
        ToastUtils.showLongToast("网络错误, 请稍后再试")
        return
      }

      e is SocketException -> {
        ToastUtils.showLongToast("网络错误, 请稍后再试")
        return
      }

      e is UnknownHostException -> {
        AppLog.instance.error(TAG, "An UnknownHostException occurs", e)
        return
      }

      e is AndroidRuntimeException -> {
        AppLog.instance.error(TAG, "An AndroidRuntimeException occurs", e)
        return
      }

      else -> {
        ToastUtils.showShortToast("很抱歉，示例应用出现异常，即将退出.")
      }

    }

    // This line is reached only from the main-thread and else branches. The handler is null if none
    // was set before init.
    defaultHandler?.uncaughtException(t, e)
  }


  private const val TAG = "CrashUtils"
}
