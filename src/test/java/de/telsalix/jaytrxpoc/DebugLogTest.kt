/*
 * Checks that DebugLog writes an App-Start marker and timestamped lines, and that clear() leaves
 * one marker line equal to the file content. Lines are polled for rather than read at once.
 */
package de.telsalix.jaytrxpoc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DebugLogTest {
    /**
     * Polls every 20 ms for up to 10 s, then asserts, so a timeout fails the test.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(what())
    }

    @Test fun debugLogWrittenReadCleared() {
        DebugLog.init(RuntimeEnvironment.getApplication())
        DebugLog.log("Verbindung zu TG 262")
        waitFor { DebugLog.lines().any { it.endsWith("  Verbindung zu TG 262") } }
        assertTrue(DebugLog.lines().any { it.contains("=== App-Start") })
        // each line starts with its time HH:mm:ss.SSS
        assertTrue(DebugLog.lines().all { it.matches(Regex("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}  .*")) })
        DebugLog.clear()
        waitFor { DebugLog.lines().size == 1 }
        assertTrue(DebugLog.lines()[0].endsWith("=== Log geleert ==="))
        // The file holds exactly the one line that lines() returns.
        assertEquals(DebugLog.file()!!.readText().trim(), DebugLog.lines()[0])
    }
}
