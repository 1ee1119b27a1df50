/*
 * Helpers for the daily track log files. They name each file by its local date, open a file for
 * appending so a new event starts on its own line, and write one newline-terminated UTF-8 event.
 * Callers go through openForAppend and then writeEvent, which closes the stream, so every event
 * needs a fresh open.
 */
package com.telraren.dramax.track

import android.text.TextUtils
import com.telraren.dramax.log.AppLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object TrackUtils {

    val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    val isoFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")

    /**
     * If the system default zone cannot be read, a fixed zone is used instead; the setter is
     * private, so nothing outside TrackUtils can change it.
     */
    var zoneId: ZoneId = try {
        ZoneId.systemDefault()
    } catch (e: Exception) {
        val id = ZoneId.of("Asia/Shanghai")
        AppLog.instance.error("TrackUtils", "create zoneId exception", e)
        id
    }
        private set

    fun fileNameFor(time: Instant): String {
        // The date comes from the local zone, not UTC: 23:30 UTC in a UTC+8 zone falls on the next
        // day's file.
        return time.atZone(zoneId).format(dateFormatter) + ".log"
    }

    @Throws(IOException::class)
    fun openForAppend(logFile: File): FileOutputStream {
        // Set only when an existing, non-empty file's last byte is not a newline, so the next
        // event does not join a partial last line.
        var append = false

        if (logFile.exists().not()) {
            logFile.createNewFile()
        } else {
            val rA = RandomAccessFile(logFile, "r")
            val len = rA.length()

            if (len > 0) {
                rA.seek(len - 1)
                append = rA.readByte() != 0x0A.toByte() //改变append的值
            }
            rA.close()
        }
        val os = FileOutputStream(logFile, true)

        if (append) {
            os.write(0x0A)
        }
        return os
    }

    /**
     * Synchronized on TrackUtils, so events written from different threads do not interleave.
     */
    @Synchronized
    @Throws(IOException::class)
    fun writeEvent(logFileOutputStream: FileOutputStream, event: String) {
        try {
            if (TextUtils.isEmpty(event).not()) {
                val eventBytes = event.toByteArray(Charsets.UTF_8)
                logFileOutputStream.write(eventBytes)
                if (!event.endsWith("\n")) {
                    logFileOutputStream.write(0x0A)
                }
                logFileOutputStream.flush()
            } else {
                AppLog.instance.trace("TrackUtils", "no support empty literal event")
            }
        } catch (e: Exception) {
            AppLog.instance.error("TrackUtils", "write event exception", e)
        } finally {
            logFileOutputStream.close()
        }
    }
}
