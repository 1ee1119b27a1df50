/*
 * Gathers the app's log files for two date tags, zips them into one archive and uploads it through
 * UploadApi, reporting the outcome to an optional listener. setConfig stores the UpLogConfig and,
 * when it is enabled, registers UpLogBroadcastReceiver; upload reads that config to choose between
 * the vLog/debug and vLog/release folders, so setConfig must run first. upload checks its input on
 * the caller's thread, then searches, compresses and sends on Dispatchers.IO, switching to
 * Dispatchers.Main for each listener callback. The archive log_zip is deleted once the request
 * either throws or returns.
 */
package com.telraren.dramax.infrastructure.vuploader

import android.text.TextUtils
import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.infrastructure.vnet.VNetClient
import com.telraren.dramax.infrastructure.vuploader.api.UploadApi
import com.telraren.dramax.infrastructure.vuploader.core.UpLogBroadcastReceiver
import com.telraren.dramax.infrastructure.vuploader.log.UpLog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.asRequestBody

object UpLogSdk {
    val instance get() = this


    /**
     * Plain files go to the zip root, and a directory's children are also placed at the root
     * without the directory's own name. A null listing makes listFiles()!! throw, which upload
     * reports as a compression failure.
     */
    private fun zipToFile(srcFiles: List<File>, zipFilePath: String): File {
        val file = File(zipFilePath)
        if (!file.isFile) {
            file.createNewFile()
        }
        // FileOutputStream truncates any earlier log_zip, and use closes the stream even when
        // adding an entry throws.
        val zos = ZipOutputStream(FileOutputStream(file))
        zos.use {
            for (srcFile in srcFiles) {
                if (srcFile.isFile) {
                    addToZip(zos, srcFile, "")
                } else {
                    for (childFile in srcFile.listFiles()!!) {
                        addToZip(zos, childFile, "")
                    }
                }
            }
        }
        return File(zipFilePath)
    }


    /**
     * Recurses into directories, extending the entry prefix with each directory name: a directory
     * "a" holding "b.log", called with path "", yields the entry "a/b.log". File bytes are copied
     * through a 4096-byte buffer.
     */
    private fun addToZip(zos: ZipOutputStream, srcFile: File, path: String) {
        if (!srcFile.isDirectory) {
            val buffer = ByteArray(4096)
            var cnt: Int
            val fis = FileInputStream(srcFile)
            try {
                var entry = ZipEntry(path + srcFile.name)
                zos.putNextEntry(entry)
                while (fis.read(buffer).also { cnt = it } != -1) {
                    zos.write(buffer, 0, cnt)
                }
                // Each entry must be closed before the next putNextEntry.
                zos.closeEntry()
            } finally {
                try {
                    // A failed close is only printed, so it cannot hide an exception from the
                    // copy.
                    fis.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        } else {
            for (file in srcFile.listFiles()!!) {
                addToZip(zos, file, path + srcFile.name + "/")
            }
        }
    }

    /**
     * 配置框架
     */
    @Synchronized
    fun setConfig(config: UpLogConfig) {
        UpLogConfig.setCurrent(config)
        //注册广播
        if (UpLogConfig.isEnabled) {
            // The receiver is registered only when the new config is enabled.
            UpLogBroadcastReceiver.register(AppContext.requireInstance())
        }
    }


    /**
     * 上传日志文件
     * [time] 当天日期
     * [yesterdayTime] 昨日日期
     */
    fun upload(time: String, yesterdayTime: String, lst: UpLoadResultListener?) {
        // Only time is checked; an empty yesterdayTime still matches files with nothing between
        // "_" and ".".
        if (TextUtils.isEmpty(time)) {
            lst?.fail(-1, "日期格式不能为空")
            return
        }

        val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
            UpLog.error(
                "UpLogSdk",
                "upload log file exception happen",
                throwable
            )
        }
        // Exceptions not caught below, such as a missing config, are only logged here. The
        // listener gets no callback for them.
        CoroutineScope(Dispatchers.IO + coroutineExceptionHandler).launch {
            UpLog.debug(
                "UpLogSdk",
                "upload log file time : $time yesterdayDate : $yesterdayTime"
            )
            val logPath: String
            // The enabled flag decides whether the debug or the release log folder is searched.
            logPath = if (UpLogConfig.isEnabled) {
                File(AppContext.requireInstance().filesDir, "vLog/debug/").absolutePath
            } else {
                File(AppContext.requireInstance().filesDir, "vLog/release/").absolutePath
            }

            val logFiles: MutableList<File> = ArrayList()
            // Each child of the log folder is treated as a module directory and searched one level
            // deep. Plain files there, including log_zip, list as null and are skipped.
            File(logPath).listFiles()?.forEach {
                UpLog.info("UpLogSdk", "module $it")
                val result = it.listFiles()?.filter { file ->
                    //匹配出当天和昨日的日志文件
                    file.matchesTag(time) || file.matchesTag(yesterdayTime)
                }
                if (result != null) {
                    logFiles.addAll(result)
                }
            }
            //没有找到对应的日志文件则直接回调错误
            if (logFiles.size == 0) {
                withContext(Dispatchers.Main) {
                    lst?.fail(-1, "没有找到对应的日志文件")
                }
                UpLog.info("UpLogSdk", "upload fail there is not upload file")
                return@launch
            }

            var zipFile: File
            try {
                // The archive is written inside the log folder, so every upload reuses the same
                // path.
                zipFile = zipToFile(logFiles, "$logPath/log_zip")
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    lst?.fail(-1, "压缩出现异常 ${e.message}")
                }
                UpLog.info("UpLogSdk", "upload fail cause from e " + e.message)
                return@launch
            }

            val runtimeService = VNetClient.createService(UploadApi::class.java)
            val timeStamp = System.currentTimeMillis().toString()
            // For time "t1" and timestamp 12345 the server name is "t1_12345.zip".
            val fileName = "${time}_$timeStamp.zip"


            // No media type is given for the body.
            val requestBody = zipFile.asRequestBody()
            val result = try {
                // Any exception from the call deletes the archive and reports failure with -1.
                runtimeService.upload(fileName, requestBody)
            } catch (e: Exception) {
                zipFile.delete()
                withContext(Dispatchers.Main) {
                    lst?.fail(-1, "上传出现异常 ${e.message}")
                }
                UpLog.info("UpLogSdk", "upload fail cause from e " + e.message)
                return@launch
            }
            withContext(Dispatchers.Main) {
                // A status outside 200..299 is passed to fail with the server's code and message.
                if (result.isSuccessful) {
                    lst?.success()
                } else {
                    lst?.fail(result.code(), result.message())
                }
            }

            UpLog.info("UpLogSdk", "upload result : $result")
            // Reached only after a response arrives. If the upload throws, log_zip is deleted
            // above.
            val delete = zipFile.delete()
            UpLog.info(
                "UpLogSdk",
                "zip log file(${zipFile.path}) has been deleted result : $delete"
            )
        }
    }
}

// True when the part of the file name between "_" and "." equals the tag.
fun File.matchesTag(tag: String): Boolean {
    // Uses the first "_" and the first ".": "net_t1.log" matches "t1", "net_x_t1.log" yields
    // "x_t1" and does not, and "a.b_c.log" is rejected because its "." comes first.
    val snapName = name
        .takeIf { it.contains("_") && it.contains(".") && it.indexOf(".") > it.indexOf("_") }

    return snapName
        ?.substring(snapName.indexOf("_") + 1, snapName.indexOf("."))
        ?.let { it == tag }
        ?: false
}
