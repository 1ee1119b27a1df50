/*
 * Copies the app's internal debug log folder into its app-specific external storage folder when an
 * in-app broadcast with the matching action arrives. onReceive ignores any other action, and it
 * copies nothing unless external storage is mounted.
 */
package com.telraren.dramax.infrastructure.vuploader.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import com.telraren.dramax.infrastructure.vbase.FileUtils
import com.telraren.dramax.infrastructure.vuploader.log.UpLog
import java.io.File

class UpLogBroadcastReceiver : BroadcastReceiver() {
    companion object {
        private const val ACTION = "com.telraren.dramax.infrastructure.vuploader"

        fun register(context: Context) {
            val intentFilter = IntentFilter()
            intentFilter.addAction(ACTION)
            // From Android 13 the receiver is registered as not exported, so broadcasts from other
            // apps cannot reach it; each call to register adds another receiver instance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(
                    UpLogBroadcastReceiver(),
                    intentFilter,
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                context.registerReceiver(UpLogBroadcastReceiver(), intentFilter)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (ACTION == intent?.action) {
            UpLog.debug("ULogBroadcastReceiver", "receive broadcast")
            // Only the mounted state allows writing under getExternalFilesDir.
            if (TextUtils.equals(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState())) {
                val source = File(context.filesDir, "vLog/debug/")
                val dest = context.getExternalFilesDir("vlog")

                UpLog.debug(
                    "ULogBroadcastReceiver",
                    "srcDir $source destDir $dest"
                )

                FileUtils.copyDir(source, dest)
            }
        }
    }
}
