/*
 * Re-sends stored tracking events in the background as a WorkManager job. First it reads each of
 * the two recovery files whole, passes the text to Tracker.uploadEvent and deletes the file only
 * when the callback reports success. Then it uploads each readable ".log" day file except the
 * current day's through TrackApi, deleting each one the server accepts. enqueueWork schedules one
 * unique run that needs a connected network. Every return path reports success, so files that fail
 * to upload stay on disk for a later enqueued run.
 */
package com.telraren.dramax.track

import android.content.Context
import android.text.TextUtils
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vnet.VNetClient
import com.telraren.dramax.log.AppLog
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.time.Instant
import kotlin.io.use
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.asRequestBody

class TrackRecoveryWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        return Companion.doWork()
    }

    companion object {
        /**
         * Holds the whole job so the worker instance only forwards to it; the result does not
         * depend on worker state.
         */
        suspend fun doWork(): ListenableWorker.Result {
            AppLog.instance.verbose("TrackRecoveryWorker", "recover track work started")
            val handler = CoroutineExceptionHandler { _, exception ->
                AppLog.instance.error("TrackRecoveryWorker", "Recover track process exception happen", exception)
            }

            return withContext(handler) {
                val trackFolder = AppContext.requireAppInfo().getTrackFile()
                val noNetworkFile = File(trackFolder, "recover-logs.0")
                val apiFailFile = File(trackFolder, "recover-logs.1")

                // Deletion of this file happens only inside the callback and only when the upload
                // reports success.
                if (noNetworkFile.exists()) { //(No network)
                    val events = readLog(noNetworkFile)
                    Tracker.uploadEvent(events) {
                        handleNoNetworkResult(noNetworkFile, it)
                    }
                } else {
                    AppLog.instance.verbose(
                        "TrackRecoveryWorker",
                        "no network unsent file ${noNetworkFile.name} is not exist"
                    )
                }

                if (apiFailFile.exists()) { //(Api request fail)
                    val events = readLog(apiFailFile)
                    Tracker.uploadEvent(events) {
                        handleApiFailResult(apiFailFile, it)
                    }
                } else {
                    AppLog.instance.verbose(
                        "TrackRecoveryWorker",
                        "api request fail unsent file ${apiFailFile.name} is not exist"
                    )
                }

                // The folder may not exist if nothing was ever recorded, and listFiles returns
                // null if it is not a directory or cannot be read.
                if (!trackFolder.exists()) return@withContext ListenableWorker.Result.success()
                val trackFiles = trackFolder.listFiles(::isLogFile) ?: return@withContext ListenableWorker.Result.success()
                for (trackFile in trackFiles) {
                    // The name is the current local date plus ".log", so the file for the current
                    // day is skipped and only earlier days are sent.
                    val todayFile = TrackUtils.fileNameFor(Instant.now())
                    if (TextUtils.equals(trackFile.name, todayFile)) continue
                    val trackApi = VNetClient.createService(TrackApi::class.java)
                    val body = trackFile.asRequestBody()
                    // A non-2xx response leaves the file in place for a later run, while an
                    // exception thrown here ends the loop and skips the remaining files.
                    val response = trackApi.trackFile(body)
                    if (response.isSuccessful) {
                        AppLog.instance.verbose("TrackRecoveryWorker", "upload track file success : track file(${trackFile.name})")
                        trackFile.delete()
                    } else {
                        AppLog.instance.verbose(
                            "TrackRecoveryWorker",
                            "upload track file fail : track file(${trackFile.name}), Reason : $response"
                        )
                    }
                }
                return@withContext ListenableWorker.Result.success()
            }
        }

        fun enqueueWork() {
            AppLog.instance.verbose("TrackRecoveryWorker", "work start")
            try {
                val wm = WorkManager.getInstance(AppContext.requireInstance())

                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
                val request = OneTimeWorkRequest.Builder(TrackRecoveryWorker::class.java)
                    .setConstraints(constraints)
                    .build()
                // With KEEP, a request is dropped while work under this name is still pending or
                // running, so repeated calls never queue duplicate runs.
                wm.enqueueUniqueWork("TrackRecoveryWorker", ExistingWorkPolicy.KEEP, request)
            } catch (e: IllegalStateException) {
                AppLog.instance.debug("TrackRecoveryWorker", "IllegalStateException occur $e", e)
            }
        }

        /**
         * Deletes the stored track records, the day files and the unsent ones, as on logout.
         */
        fun clearRecords() {
            AppContext.requireAppInfo().getTrackFile().listFiles()?.forEach { it.delete() }
        }

        /**
         * Rejoins lines with "\n", so "a\nb" becomes "a\nb\n". On a read error it returns whatever
         * was read so far, possibly empty, and that text is still uploaded.
         */
        private fun readLog(file: File): String {
            val builder = StringBuilder()
            try {
                BufferedReader(FileReader(file)).use { reader -> //close after use
                    while (true) {
                        val line = reader.readLine() ?: break
                        builder.append(line).append("\n")
                    }
                }
            } catch (e: IOException) {
                AppLog.instance.notice("TrackRecoveryWorker", "Read log file failed: ${e.message}")
            }
            return builder.toString()
        }

        /**
         * Deletes the recovery file only on success; a failure keeps it for the next run.
         * handleApiFailResult differs only in its log text.
         */
        private fun handleNoNetworkResult(recoveryFile: File, isSuccess: Boolean) {
            if (isSuccess) {
                AppLog.instance.verbose("TrackRecoveryWorker", "recover unsent track file (No network) success : track file(${recoveryFile.name})")
                recoveryFile.delete()
            } else {
                AppLog.instance.verbose("TrackRecoveryWorker", "recover unsent track file (No network) fail : track file(${recoveryFile.name})")
            }
        }

        private fun handleApiFailResult(recoveryFile: File, isSuccess: Boolean) {
            if (isSuccess) {
                AppLog.instance.verbose("TrackRecoveryWorker", "recover unsent track file (Api request fail) success : track file(${recoveryFile.name})")
                recoveryFile.delete()
            } else {
                AppLog.instance.verbose("TrackRecoveryWorker", "recover unsent track file (Api request fail) fail : track file(${recoveryFile.name})")
            }
        }

        /**
         * Accepts only readable regular files ending in ".log", so the "recover-logs" files are
         * never sent a second time as day files.
         */
        private fun isLogFile(file: File): Boolean {
            if (!file.isFile) return false
            if (!file.canRead()) return false
            return file.name.endsWith(".log")
        }
    }
}
