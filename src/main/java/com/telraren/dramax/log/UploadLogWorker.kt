/*
 * Schedules and runs a WorkManager job that passes today's date, plus yesterday's in release
 * builds, to UpLogSdk for upload. enqueueWork queues a single unique job that waits for a network
 * connection. When the job runs, doWork calls uploadLogs, whose listener only records the outcome
 * in AppLog.
 */
package com.telraren.dramax.log

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vuploader.UpLogSdk
import com.telraren.dramax.infrastructure.vuploader.UpLoadResultListener
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

class UploadLogWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    companion object {

        fun uploadLogs(): ListenableWorker.Result {

            AppLog.debug("UploadLogWorker", "do upload log worker")

            // Both dates use the yyyy-MM-dd pattern with ASCII digits, so Locale.CHINA does not
            // change how they are written.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                .format(Date(System.currentTimeMillis()))

            // LocalDate.minusDays rolls back correctly across month and year boundaries;
            // non-release builds pass an empty string in place of a second date.
            val yesterday = if (AppContext.requireAppInfo().isRelease()) {
                LocalDate.now()
                    .minusDays(1)
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
            } else {
                ""
            }

            UpLogSdk.upload(today, yesterday, object : UpLoadResultListener {
                override fun fail(code: Int, msg: String) {
                    AppLog.debug("UploadLogWorker", "upload log fail code $code msg $msg")
                }

                override fun success() {
                    AppLog.debug("UploadLogWorker", "upload log success")
                }
            })

            // This returns right away, whatever the listener later reports, so WorkManager treats
            // the job as succeeded and never retries it.
            return ListenableWorker.Result.success()
        }

        fun enqueueWork() {
            AppLog.debug("UploadLogWorker", "start work")

            try {
                val manager = WorkManager.getInstance(AppContext.requireInstance())

                val constraints =
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

                val request = OneTimeWorkRequest
                    .Builder(UploadLogWorker::class.java)
                    .setConstraints(constraints)
                    .addTag("UploadLogWorker")
                    .build()

                // KEEP leaves any pending or running job named UploadLogWorker in place and drops
                // this request. checkNotNull throws IllegalStateException on a null Operation. The
                // catch below logs that exception, and it also logs the one thrown when
                // WorkManager is not initialised.
                checkNotNull(
                    manager.enqueueUniqueWork(
                        "UploadLogWorker",
                        ExistingWorkPolicy.KEEP,
                        request
                    )
                )
            }catch (e:IllegalStateException){
                AppLog.error("UploadLogWorker","IllegalStateException occur $e",e)
            }
        }
    }


    override suspend fun doWork(): Result {
        return uploadLogs()
    }


}
