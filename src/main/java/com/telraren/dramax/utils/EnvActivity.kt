/*
 * A routed screen that inflates and shows its layout and then ends the app at once. onCreate calls
 * exitApp, which finishes every activity in the current activity's task affinity and stops the
 * process.
 */
package com.telraren.dramax.utils

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.alibaba.android.arouter.facade.annotation.Route
import com.telraren.dramax.databinding.ActivityEnvBinding
import com.telraren.dramax.log.AppLog
import com.telraren.dramax.service.Router
import java.text.SimpleDateFormat
import java.util.Locale

@Route(path = "/page/env")
class EnvActivity : AppCompatActivity() {
  private lateinit var binding: ActivityEnvBinding

  private var dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)


  fun exitApp() {
    // If the router has no current activity, only System.exit(0) runs, so the process still ends.
    val activity = Router.getInstance().getCurrentActivity()
    activity?.finishAffinity()
    System.exit(0)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityEnvBinding.inflate(layoutInflater)
    setContentView(binding.root)
    AppLog.instance.debug(TAG, "user token *** device token  ***")

    exitApp()
  }


  companion object {
    private const val TAG = "EnvActivity"
  }

}
