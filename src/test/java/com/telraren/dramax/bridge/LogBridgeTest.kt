/*
 * Drives the log methods of the bridge through Dart calls, with the mock API server in place. A
 * track event is written to the day's track file. writeLog lines land under vLog/release/flutter,
 * whichever file each names. uploadLog answers true or false from the status the upload endpoint
 * gives. A second test checks that a pay query with no products is answered as an empty list
 * string.
 */
package com.telraren.dramax.bridge

import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.support.ApiServer
import com.telraren.dramax.support.AppRunner
import com.telraren.dramax.support.Dart
import java.io.File
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppRunner::class)
class LogBridgeTest {
    @get:Rule
    val api = ApiServer()
    private val dart = Dart()

    /**
     * Maps the name of every file under dir, at any depth, to its text. If two subfolders hold the
     * same name, the file walked last wins.
     */
    private fun texts(dir: File) = dir.walk().filter { it.isFile }.associate { it.name to it.readText() }

    @Test
    fun trackWriteAndUploadLogs() {
        // offline, the event is kept in the day's track file
        dart.send("trackData", mapOf("name" to "video/play", "value" to "7", "data" to "{\"id\":1}"))
        val tracks = AppContext.requireAppInfo().getTrackFile()
        // Polled, because the event is not known to be on disk when send returns.
        Dart.waitFor { texts(tracks).values.any { it.contains("video/play 7 {\"id\":1}") } }

        // One line names a file and the other leaves fileName empty with another level. The wait
        // below only needs both texts somewhere under the flutter folder, whatever file each goes
        // to.
        dart.send("writeLog", mapOf("param" to "named line", "tag" to "T", "fileName" to "chat", "level" to 5000))
        dart.send("writeLog", mapOf("param" to "warn line", "tag" to "T", "fileName" to "", "level" to 4000))
        val logs = File(AppContext.requireContext().filesDir, "vLog/release/flutter")
        Dart.waitFor { texts(logs).values.joinToString().let { it.contains("named line") && it.contains("warn line") } }

        // Only the logger upload path answers 200; any other request the app makes meanwhile gets
        // 404.
        api.answer = { MockResponse().setResponseCode(if (it.path!!.startsWith("/rest/v1/logger/upload/")) 200 else 404) }
        assertEquals(true, dart.call("uploadLog"))
        // the sdk answers before it deletes its zip, which the next upload would write again
        Dart.waitFor { !File(logs.parentFile, "log_zip").exists() }
        // Once the zip is gone, a 500 from the server must make the second upload answer false.
        api.answer = { MockResponse().setResponseCode(500) }
        assertEquals(false, dart.call("uploadLog"))
    }

    @Test
    fun payMethodIsTakenByThePayClient() {
        // An empty productIds list with type 1 comes back as the string "[]", not as a list.
        assertEquals("[]", dart.call("androidQueryProductsInfos", mapOf("productIds" to emptyList<String>(), "type" to 1)))
    }
}
