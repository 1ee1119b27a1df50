/*
 * Keeps the chosen app theme in MMKV under one key and maps it to AppCompat's default night mode.
 * applyTheme takes the passed theme, or else the stored one (Dark when nothing is stored). It
 * writes that theme back, sets the night mode and can post UpdateTheme on the default EventBus.
 * isDarkTheme reads the same key and, for FollowBySystem, checks the current configuration's night
 * bits.
 */
package com.telraren.dramax.utils

import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.log.AppLog
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus

object ThemeManager {
  val instance get() = this



  /**
   * 设置APP主题
   *
   * @param appTheme enum value of app theme.
   * @param notify Whether notify other fragment when theme changes,
   * set [notify] to true if you change the theme at runtime.
   */
  fun applyTheme(appTheme: AppTheme? = null, notify: Boolean = false) {
    // A stored code that matches no theme makes fromValue throw here.
    val currentTheme = appTheme ?: run {
      AppTheme.fromValue(
        MMKV.defaultMMKV().getInt("v_muse_app_theme", AppTheme.Dark.value)
      )
    }

    AppLog.instance.info("ThemeManager", "apply app theme $currentTheme")
    MMKV.defaultMMKV().putInt("v_muse_app_theme", currentTheme.value)

    when (currentTheme) {
      AppTheme.Dark -> {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
      }

      AppTheme.Light -> {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
      }

      AppTheme.FollowBySystem -> {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
      }
    }

    // Only subscribers registered on the default EventBus receive the change.
    if (notify) {
      EventBus.getDefault().post(UpdateTheme(currentTheme))
    }
  }

  fun isDarkTheme(): Boolean {
    val theme = MMKV.defaultMMKV().getInt(
      "v_muse_app_theme", AppTheme.Dark.value
    )

    if (theme == AppTheme.FollowBySystem.value) {
      return isSystemDark()
    }

    return theme == AppTheme.Dark.value
  }


  fun isSystemDark(): Boolean {
    val uiMode =
      AppContext.requireInstance().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    return uiMode == Configuration.UI_MODE_NIGHT_YES
  }
}
