/*
 * Checks how the APRS-IS login passcode is derived and that AprsIsClient walks its host list. A
 * rejected passcode leaves the link connected but unverified, and losing the server makes it log
 * in at the next host.
 */
package de.telsalix.jaytrxpoc.net

import de.telsalix.jaytrxpoc.stubs.AprsIsStandin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class AprsIsClientTest {
    @Test fun passcodeFromTheBaseCall() {
        assertEquals(13023, AprsIsClient.passcode("N0CALL"))
        // Lower case and an SSID do not change the passcode; only the base call counts.
        assertEquals(AprsIsClient.passcode("DL1ABC"), AprsIsClient.passcode("dl1abc-9"))
    }

    @Test fun wrongPasscodeStaysUnverifiedAndADroppedLinkMovesToTheNextServer() {
        var server = AprsIsStandin()
        val logins = LinkedBlockingQueue<String>()
        val c = AprsIsClient(listOf("aprs2.thueringen.link", "rotate.aprs2.net"), 14580, "DL1ABC-9", 12345) {}
        // Set before start so that the first login is recorded too; each entry is the host that is
        // current at connect time.
        c.onConnected = { logins.add(c.currentHost()) }
        try {
            c.start()
            assertEquals("aprs2.thueringen.link", logins.poll(5, TimeUnit.SECONDS))
            assertTrue(c.isConnected); assertFalse(c.verified)
            server.close()
            // A new AprsIsStandin must be listening, or the reconnect to the second host cannot
            // succeed.
            server = AprsIsStandin()
            assertEquals("rotate.aprs2.net", logins.poll(10, TimeUnit.SECONDS))
        } finally { c.close(); server.close() }
    }
}
