/*
 * Appends log entries to text files on one background HandlerThread, with one file per tag and
 * day. postEntry wraps each entry in a Message for the handler that onLooperPrepared creates, so
 * the thread must be started first. Until then handler is null and entries are dropped without any
 * log. handleMessage adds a timestamp to the message, appends any stack trace, and adds the result
 * to the file for the entry's tag and the current day.
 */
package com.telraren.dramax.infrastructure.vlog.core

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.Log
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class VLogFwHThread : HandlerThread("FileWriterHandlerThread"), Handler.Callback {

    companion object {
        private var handler: Handler? = null

        val instance = VLogFwHThread()

        private val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

        private val timeFormat = SimpleDateFormat("yy/MM/dd HH:mm:ss.SSS", Locale.CHINA)
    }

    override fun handleMessage(msg: Message): Boolean {
        msg?.obj?.also {
            val entry = it as VLogEntry
            try {
                val sb = StringBuffer("[${timeFormat.format(Date(System.currentTimeMillis()))}] ${entry.message}")
                if (entry.throwable != null) {
                    sb.append("\n${Log.getStackTraceString(entry.throwable)}")
                }
                val destStr = sb.toString() + "\n"

                // For example, tag "net" gives modulePath/net-log_ followed by the current
                // yyyy-MM-dd day, so a new file starts each day.
                val filePath = "${entry.config.modulePath}/${entry.config.tag}-log_${dayFormat.format(Date(System.currentTimeMillis()))}.txt"

                FileWriter(filePath, true).use { fw ->
                    fw.append(destStr)
                    fw.flush()
                }
            } catch (e: Exception) {
                Log.e("ULog", e.message ?: "", e)
            }
            return true
        }
        return false
    }

    override fun onLooperPrepared() {
        handler = Handler(looper, this)
    }

    @Synchronized
    fun postEntry(entry: VLogEntry) {
        val msg = Message()
        msg.obj = entry
        if (handler?.sendMessage(msg) == false) {
            Log.e("ULog", "sendMessage fail")
        }
    }

}
