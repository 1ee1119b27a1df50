/*
 * Checks the event tracker against a mock HTTP server. A logged event is posted to /tracking/event
 * as one line holding a timestamp, the name, the value and the extra. When the post fails, the
 * same line is appended to a file for the current day in the track folder. The second test plants
 * leftover recover-logs files and day files, runs the recovery worker off the main thread, and
 * checks which files go out as events or as a whole log file and which are deleted. The
 * before-method gives each test a guest token and a connected network.
 */
package com.telraren.dramax.infra

import com.telraren.dramax.infrastructure.passport.GuestToken
import com.telraren.dramax.infrastructure.passport.UserInfoManager
import com.telraren.dramax.infrastructure.vbase.AppContext
import com.telraren.dramax.support.ApiServer
import com.telraren.dramax.support.AppRunner
import com.telraren.dramax.support.Dart
import com.telraren.dramax.track.TrackRecoveryWorker
import com.telraren.dramax.track.TrackUtils
import com.telraren.dramax.track.Tracker
import java.io.File
import java.time.Instant
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppRunner::class)
class TrackerTest {
    @get:Rule val api = ApiServer()

    private val ok = """{"code":0}"""
    /**
     * A getter, so every use reads the track folder from the current app info rather than one
     * captured when the test object was built.
     */
    private val folder get() = AppContext.requireAppInfo().getTrackFile()

    @Before
    fun online() {
        settle(api)
        UserInfoManager.updateDeviceToken(GuestToken(5, "g5", "r5", nowSeconds() + 3600))
        connectNetwork()
    }

    @Test
    fun eventUploadedOrAppendedToTheDayFile() {
        api.answer = { if (it.path == "/tracking/event") json(ok) else MockResponse().setResponseCode(404) }
        Tracker.logEvent("play", "v1", "a=1")
        val body = api.takeRequest("/tracking/event").body.readUtf8()
        // The pattern needs millisecond precision and either a numeric offset or Z, with single
        // spaces between timestamp, name, value and extra.
        assertTrue(body, body.matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}([+-]\\d\\d:\\d\\d|Z) play v1 a=1")))

        // From here every request gets 500, so the next two events must fall back to the day file.
        api.answer = { MockResponse().setResponseCode(500) }
        Tracker.logEvent("stop", null, "b=2")
        Tracker.logEvent("seek", "9", null)
        val day = File(folder, TrackUtils.fileNameFor(Instant.now()))
        // Both lines are appended in the background, so the test polls until the file holds
        // exactly two.
        Dart.waitFor { day.exists() && day.readLines().size == 2 }
        // A null value leaves no field of its own: the line goes straight from the name to the
        // extra.
        assertTrue(day.readLines().toString(), day.readLines().any { it.endsWith(" stop b=2") })
        // A null extra still leaves the space after the value, hence the trailing space.
        assertTrue(day.readLines().toString(), day.readLines().any { it.endsWith(" seek 9 ") })
    }

    @Test
    fun recoverySendsLeftoversAndDeletesWhatWasSent() {
        // Each recover-logs file is expected to be sent as the body of its own event request.
        File(folder, "recover-logs.0").writeText("e0\n")
        File(folder, "recover-logs.1").writeText("e1\n")
        val old = File(folder, "2020-01-01.log").apply { writeText("old\n") }
        val today = File(folder, TrackUtils.fileNameFor(Instant.now())).apply { writeText("today\n") }
        // Lets the second run switch the log-file endpoint from failing to succeeding, while
        // events always succeed.
        var fileCode = 500
        api.answer = {
            when (it.path) {
                "/tracking/event" -> json(ok)
                "/tracking/logfile" -> json(ok).setResponseCode(fileCode)
                else -> MockResponse().setResponseCode(404)
            }
        }

        offMain { TrackRecoveryWorker.doWork() }
        val events = setOf(api.takeRequest("/tracking/event").body.readUtf8(), api.takeRequest("/tracking/event").body.readUtf8())
        assertEquals(setOf("e0\n", "e1\n"), events)
        assertEquals("old\n", api.takeRequest("/tracking/logfile").body.readUtf8())
        // The sent recover-logs files are gone, but the old day file stays because its upload got
        // 500, and today's file is neither sent nor removed.
        assertEquals(setOf(old, today), folder.listFiles()!!.toSet())

        fileCode = 200
        offMain { TrackRecoveryWorker.doWork() }
        // With 200 the old day file is deleted; today's file is still kept.
        assertEquals(setOf(today), folder.listFiles()!!.toSet())

        // clearRecords removes today's file as well.
        TrackRecoveryWorker.clearRecords()
        assertFalse(today.exists())
    }
}
