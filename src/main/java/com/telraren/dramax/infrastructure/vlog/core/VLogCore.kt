/*
 * Formats each call and prints it to logcat and queues a file entry for the shared writer thread.
 * This all happens on a coroutine from VLogJobQueue, after the caller's stack has been captured.
 * The first call in the process, across all cores, also deletes older log files under the root
 * path and starts the writer thread. sIsStart guards that step.
 */
package com.telraren.dramax.infrastructure.vlog.core

import android.text.TextUtils
import android.util.Log
import com.telraren.dramax.infrastructure.vlog.VLogConfig
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Prints to logcat and queues file writes for one config. Everything after the stack capture runs
 * on a background coroutine, one call after another in call order.
 */
class VLogCore(private val config: VLogConfig) {

    /**
     * Indexed by level minus Log.VERBOSE, so the order must match the Log constants VERBOSE
     * through ASSERT.
     */
    private val levelName = arrayOf("VERBOSE", "DEBUG", "INFO", "WARN", "ERROR", "ASSERT")
    val jobQueue: VLogJobQueue = VLogJobQueue()

    /**
     * Log.VERBOSE is 2 and Log.ASSERT is 7. For example, Log.WARN (5) maps to index 3, "WARN", and
     * any value outside 2..7 gives "LOG".
     */
    private fun levelName(level: Int): String {
        return if (level >= Log.VERBOSE && level <= Log.ASSERT) {
            levelName[level - Log.VERBOSE]
        } else {
            "LOG"
        }
    }

    private fun formatMessage(level: Int, message: String, callStack: Array<StackTraceElement>): String {
        // Frame 7 is taken as the call site, or the last frame when the stack is shorter.
        val callStackElement = callStack[kotlin.math.min(7, callStack.size - 1)]
        var fileName = callStackElement.fileName
        // Without a source file name, one is built from the class. For example, "a.b.Foo$Inner"
        // splits to "Foo$Inner", is cut at "$" to "Foo" and becomes "Foo.java".
        if (TextUtils.isEmpty(fileName)) {
            fileName = callStackElement.className.split(Regex("\\."))
                .takeIf { it.isNotEmpty() }
                ?.run {
                    this[this.size - 1]
                }.let {
                    it ?: callStackElement.className
                }
            if (fileName.contains("$")) {
                fileName = fileName.split(Regex("\\$"))[0]
            }
            fileName += ".java"
        }
        val methodName = callStackElement.methodName
        var lineNumber = callStackElement.lineNumber
        // Negative line numbers, used for unknown or native frames, print as 0.
        if (lineNumber < 0) {
            lineNumber = 0
        }
        val thread = Thread.currentThread().name
        // The boxed layout is a header with file, line and method, then a box with the thread
        // name, a divider, and the level and message.
        var content = String.format(
            "[ (%s:%s) => %s ]", fileName, lineNumber,
            methodName
        )
        content += "\n\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"
        content += "\n║ " + String.format("thread - {{ %s }}", thread)
        content += "\n\u255f\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508"
        content += "\n" + "║ [" + levelName(level) + "] - " + message
        content += "\n\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"
        return content
    }

    fun printLog(level: Int, tagText: String, message: String, throwable: Throwable? = null, extra: String = "") {
        // Captured on the calling thread before launching, so the frames describe the caller
        // rather than the coroutine.
        val callStack = Thread.currentThread().stackTrace
        jobQueue.launchJob(Dispatchers.Default) {
            val formatMsg = if (config.stackTrace) {
                formatMessage(level, message, callStack)
            } else {
                message
            }
            // An empty tag is replaced by TAG.
            val effectiveTag = if (TextUtils.isEmpty(tagText)) {
                TAG
            } else {
                tagText
            }

            if (config.logcat) {
                // Only the six Log levels print; any other level skips logcat but still goes to
                // the file.
                when (level) {
                    Log.VERBOSE -> Log.v(effectiveTag, formatMsg, throwable)
                    Log.DEBUG -> Log.d(effectiveTag, formatMsg, throwable)
                    Log.INFO -> Log.i(effectiveTag, formatMsg, throwable)
                    Log.WARN -> Log.w(effectiveTag, formatMsg, throwable)
                    Log.ERROR -> Log.e(effectiveTag, formatMsg, throwable)
                    Log.ASSERT -> Log.e(effectiveTag, formatMsg, throwable)
                }
            }

            // Creates the module folder before any entry for it is written.
            val file = File(config.modulePath)
            if (!file.exists() || file.isFile) {
                file.mkdirs()
            }

            // On first use, delete log files outside the last three days and start the writer thread
            if (!sIsStart.getAndSet(true)) {
                // days holds today and the two days before, formatted as yyyy-MM-dd.
                val days = mutableListOf<String>()
                for (i in 0..2) {
                    val cal = Calendar.getInstance()
                    cal.add(Calendar.DATE, -i)
                    val day = sDateFormat.format(cal.time)
                    Log.i(TAG, day)
                    days.add(day)
                }

                val logRootPath = config.rootPath.takeIf { !TextUtils.isEmpty(it) }

                if (logRootPath != null) {
                    val needDelete = mutableListOf<File>()

                    // Each entry under the root is treated as a module folder. Only files directly
                    // inside it are checked, and those for which fileNameMatchesTag(days) is false
                    // are deleted.
                    val subModulePath = File(logRootPath).listFiles()
                    subModulePath?.forEach { subModule ->
                        Log.i(TAG, "module $logRootPath")

                        val files = subModule.listFiles()
                        files?.let {
                            val staleFiles = files.filter { !it.fileNameMatchesTag(days) }

                            needDelete.addAll(staleFiles)
                        }
                    }

                    needDelete.forEach { it ->
                        Log.i(TAG, "delete file ${it.name}")
                        it.delete()
                    }
                }

                // The isAlive check keeps a thread already started through VLogSdk from being
                // started again.
                if (!VLogFwHThread.instance.isAlive) {
                    VLogFwHThread.instance.start()
                }
            }

            if (config.toFile) {
                if (config.isPathValid) {
                    // The file entry keeps the plain tagged message, not the boxed stack format.
                    // A child of this job, so it is queued before the next call's entry. It runs
                    // off the main thread, so later calls never wait for a busy main thread.
                    launch(Dispatchers.IO) {
                        jobQueue.launchJob(Dispatchers.IO) {
                            val entry = VLogEntry(config, level, "[$effectiveTag] : $message", throwable)
                            VLogFwHThread.instance.postEntry(entry)
                        }
                    }
                } else {
                    Log.i(TAG, "printLog invalid log file path logRootPath : " + config.rootPath + " logModulePath : " + config.modulePath)
                }
            } else {
                Log.i(TAG, "enableToFile is closed")
            }
        }
    }

    companion object {
        private const val TAG = "ULogCore"
        /**
         * This is shared by every VLogCore in the process, so cleanup and thread start happen once
         * per process, not once per config.
         */
        val sIsStart = AtomicBoolean(false)
        /**
         * Formats the day names compared with log file names during cleanup.
         */
        val sDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    }
}
