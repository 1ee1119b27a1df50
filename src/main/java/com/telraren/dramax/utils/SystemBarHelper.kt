/*
 * Makes the status bar transparent so content draws beneath it, with an optional black scrim over
 * the bar area. setTranslucent and setTranslucentActivity both lead into setTranslucentWindow.
 * That method sets the window flags and fullscreen layout bits and shifts the content's first
 * child up by the status bar height. It then has setTranslucentView add or reuse a single scrim
 * view with id R.id.translucent_view on the decor view.
 */
package com.telraren.dramax.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import com.telraren.dramax.R

object SystemBarHelper {
  val instance get() = this

  /**
   * Returns 0 when the platform's status_bar_height dimen is not found.
   */
  fun getStatusBarHeight(context: Context): Int {
    var statusBarHeight = 0
    val resourceId: Int = context.resources.getIdentifier("status_bar_height", "dimen", "android")
    if (resourceId > 0) {
      statusBarHeight = context.resources.getDimensionPixelSize(resourceId)
    }
    return statusBarHeight;
  }

  /**
   * 设置Activity页面透明状态栏
   *
   * @param activity
   */
  fun setTranslucent(activity: Activity) {
    setTranslucentActivity(activity, 0f)
  }


  /**
   * 设置Activity页面透明状态栏,给状态栏一个背景色
   *
   * @param activity
   */
  fun setTranslucentActivity(activity: Activity, alpha: Float) {
    setTranslucentWindow(activity.window, alpha)
  }

  /**
   * 设置Window透明状态栏，并给状态栏增加一个蒙层
   *
   * @param window
   */
  fun setTranslucentWindow(window: Window, alpha: Float) {
    // 先确保没有增加Flag always
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.statusBarColor = Color.TRANSPARENT;

    // ORed into the current bits so that earlier visibility flags are kept; LAYOUT_FULLSCREEN lets
    // content extend under the status bar.
    window.decorView.systemUiVisibility = (window.decorView.systemUiVisibility
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View
      .SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    val decorViewGroup = window.decorView as ViewGroup
    val statusBarHeight: Int
    // If there is already a child view, adjust its position.
    // 给第一个childview增加一个Margin值
    val exist = window.decorView.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)
    statusBarHeight = getStatusBarHeight(window.context)
    if (exist != null) {
      // The cast throws if the child's layout params are not FrameLayout params.
      val lp: FrameLayout.LayoutParams = exist.layoutParams as FrameLayout
        .LayoutParams
      ViewCompat.setFitsSystemWindows(exist, true)
      // Example: with a 72 px status bar, the top margin becomes -72.
      lp.topMargin = -statusBarHeight
      exist.layoutParams = lp
    }
    // translucent
    setTranslucentView(decorViewGroup, alpha)
  }

  fun setTranslucentView(viewGroup: ViewGroup, alpha: Float) {
    // Looking the scrim up by id means repeated calls reuse it and only change its color, instead
    // of adding another view each time.
    var translucentView: View? = viewGroup.findViewById(R.id.translucent_view)
    if (null == translucentView) {
      translucentView = View(viewGroup.context)
      translucentView.id = R.id.translucent_view
      val lp = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        getStatusBarHeight(viewGroup.context)
      )
      viewGroup.addView(translucentView, lp)
    }
    // Example: alpha 0.4f gives an alpha channel of 102, while alpha 0f from setTranslucent gives
    // a fully clear scrim.
    translucentView.setBackgroundColor(Color.argb((alpha * 255).toInt(), 0, 0, 0))
  }

}
