/*
 * Gives one short haptic tap through the app context's vibrator, choosing the system service and
 * the effect by platform level.
 */
package com.telraren.dramax.utils

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.log.AppLog

object VibrateHelper {
  fun getInstance() = this

  fun vibrate() {
    val vibrator: Vibrator

    // From Android 12 (S), the vibrator comes from VibratorManager; earlier levels use the older
    // vibrator service.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val vibratorManager =
        AppContext.requireInstance().getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
      vibrator = vibratorManager.defaultVibrator
    } else {
      vibrator =
        AppContext.requireInstance()
          .getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    if (vibrator.hasVibrator()) {
      // Levels above Q use the predefined click effect; older devices get a fixed 100 ms
      // vibration.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
        val vit =
          VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
        vibrator.vibrate(vit)
      } else {
        vibrator.vibrate(100L)
      }

    } else {
      AppLog.instance.verbose("VibrateHelper", "no support vibration")
    }
  }
}
