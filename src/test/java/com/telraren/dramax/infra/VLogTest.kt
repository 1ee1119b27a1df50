/*
 * Checks the module logger. A VLogBase subclass writes each module's entries to one file per day
 * under vLog/release, in a folder named for the module. The first write of a process deletes day
 * files older than a cutoff, here three days old removed and two days old kept. Resetting
 * VLogCore.sIsStart makes the next write count as that first write. The last part logs 100 lines
 * from one thread and checks that they land in order.
 */
package com.telraren.dramax.infra

import com.telraren.dramax.infrastructure.vlog.VLogBase
import com.telraren.dramax.infrastructure.vlog.VLogConfig
import com.telraren.dramax.infrastructure.vlog.core.VLogCore
import com.telraren.dramax.support.AppRunner
import com.telraren.dramax.support.Dart
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppRunner::class)
class VLogTest {

    @Test
    fun oneFileAModuleADayAndOlderFilesRemovedAtTheFirstWrite() {
        settle(null)
        val app = RuntimeEnvironment.getApplication()
        // a module logger as the app's are, built for this test's files folder
        val log = object : VLogBase() {
            // Logcat output is turned off; only the file is checked.
            override fun createConfig() = VLogConfig.Builder(app).setModule("player").setLogcat(false).build()
        }
        val root = File(app.filesDir, "vLog/release")
        // The old files sit in another module's folder, so the cleanup must reach modules other
        // than the one being written.
        val old = File(root, "ad/ad-log_${LocalDate.now().minusDays(3)}.txt").apply { parentFile!!.mkdirs(); writeText("old") }
        val recent = File(root, "ad/ad-log_${LocalDate.now().minusDays(2)}.txt").apply { writeText("recent") }
        VLogCore.sIsStart.set(false) // as at the process's first write

        log.info("Player", "started")
        log.e("Player", "stalled")
        val file = File(root, "player/player-log_${LocalDate.now()}.txt")
        // Entries appear as "[tag] : message", whether logged with info or e.
        Dart.waitFor { file.exists() && file.readText().let { "[Player] : started" in it && "[Player] : stalled" in it } }
        assertFalse(old.exists())
        assertTrue(recent.exists())

        // entries logged in a row from one thread are written in that order
        repeat(100) { log.info("Player", "frame $it") }
        Dart.waitFor { "frame 99" in file.readText() }
        // Every frame number is pulled out in file order and must equal 0 to 99 exactly, so a gap,
        // a duplicate or a swap fails.
        assertEquals((0 until 100).toList(), Regex("frame (\\d+)").findAll(file.readText()).map { it.groupValues[1].toInt() }.toList())
    }
}
