/*
 * Tests the log uploader. Files under the app's vLog folder are zipped for a day and posted to
 * /rest/v1/logger/upload/ as the day, an underscore, a number and .zip. Success, an HTTP failure
 * and a dropped connection are each reported to a listener, and the upload helper turns that
 * callback into a string. The log_zip folder under vLog/release exists while an upload runs, so
 * each step waits for it to vanish before starting the next upload. A second test checks that a
 * broadcast copies debug logs to external storage.
 */
package com.telraren.dramax.infra

import android.content.Intent
import android.os.Environment
import com.telraren.dramax.infrastructure.passport.GuestToken
import com.telraren.dramax.infrastructure.passport.UserInfoManager
import com.telraren.dramax.infrastructure.vuploader.UpLoadResultListener
import com.telraren.dramax.infrastructure.vuploader.UpLogConfig
import com.telraren.dramax.infrastructure.vuploader.UpLogSdk
import com.telraren.dramax.log.UploadLogWorker
import com.telraren.dramax.support.ApiServer
import com.telraren.dramax.support.AppRunner
import com.telraren.dramax.support.Dart
import java.io.File
import java.time.LocalDate
import java.util.concurrent.CompletableFuture
import java.util.zip.ZipInputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment

@RunWith(AppRunner::class)
class UploadLogTest {
    @get:Rule val api = ApiServer()

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each file's content is its own relative path, so a copy can be matched to its source by
     * reading it.
     */
    private fun log(path: String) = File(app.filesDir, "vLog/$path").apply { parentFile!!.mkdirs(); writeText(path) }

    private fun upload(day: String): String {
        // The future is completed by whichever listener callback fires, and failures become "fail
        // " plus the code.
        val result = CompletableFuture<String>()
        UpLogSdk.upload(day, "", object : UpLoadResultListener {
            override fun success() { result.complete("success") }
            override fun fail(code: Int, msg: String) { result.complete("fail $code") }
        })
        Dart.waitFor { result.isDone }
        return result.get()
    }

    @Test
    fun todaysAndYesterdaysLogsZippedAndPosted() {
        settle(api)
        UserInfoManager.updateDeviceToken(GuestToken(5, "g5", "r5", nowSeconds() + 3600))
        val today = LocalDate.now().toString()
        val yesterday = LocalDate.now().minusDays(1).toString()
        log("release/app/app-log_$today.txt")
        log("release/net/net-log_$yesterday.txt")
        log("release/net/net-log_2020-01-01.txt")
        // Only upload paths get 200; any other request gets 404 and so cannot pass unnoticed.
        api.answer = { MockResponse().setResponseCode(if (it.path!!.startsWith("/rest/v1/logger/upload/")) 200 else 404) }

        UploadLogWorker.uploadLogs()
        val request = api.takeRequest("/rest/v1/logger/upload/")
        // The zip is named for today, whatever days its entries cover.
        assertTrue(request.path, request.path!!.matches(Regex("/rest/v1/logger/upload/${today}_\\d+\\.zip")))
        // generateSequence stops at the first null entry, so this collects every entry name in the
        // zip.
        val names = ZipInputStream(request.body.inputStream()).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
        assertTrue(names.toString(), names.containsAll(listOf("app-log_$today.txt", "net-log_$yesterday.txt")))
        // A file older than yesterday is left out of the zip.
        assertFalse(names.contains("net-log_2020-01-01.txt"))
        Dart.waitFor { !File(app.filesDir, "vLog/release/log_zip").exists() } // that upload is over

        // A direct upload of today's logs reports success on 200 and "fail 500" on 500.
        assertEquals("success", upload(today))
        Dart.waitFor { !File(app.filesDir, "vLog/release/log_zip").exists() }
        api.answer = { MockResponse().setResponseCode(500) }
        assertEquals("fail 500", upload(today))
        Dart.waitFor { !File(app.filesDir, "vLog/release/log_zip").exists() }
        // an upload the network breaks is answered too, and its zip goes
        api.answer = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) }
        // A broken connection reaches the listener as code -1, and the zip folder is still
        // removed.
        assertEquals("fail -1", upload(today))
        assertFalse(File(app.filesDir, "vLog/release/log_zip").exists())
        // An upload for an older day also ends in "fail -1" while the server keeps dropping
        // connections.
        assertEquals("fail -1", upload("2019-01-01"))
    }

    @Test
    fun broadcastCopiesTheDebugLogs() {
        // The uploader config is enabled before the broadcast is sent.
        UpLogSdk.setConfig(UpLogConfig.Builder().setEnabled(true).build())
        log("debug/net/net-log_2020-01-01.txt")
        // Marks external storage as mounted, so Robolectric gives getExternalFilesDir a usable
        // folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // An explicit broadcast to the app's own package with this action.
        app.sendBroadcast(Intent("com.telraren.dramax.infrastructure.vuploader").setPackage(app.packageName))
        // The copy drops the debug prefix: debug/net/... lands at net/... under the external vlog
        // folder.
        val copy = File(app.getExternalFilesDir("vlog"), "net/net-log_2020-01-01.txt")
        Dart.waitFor { copy.exists() }
        assertEquals("debug/net/net-log_2020-01-01.txt", copy.readText())
    }
}
