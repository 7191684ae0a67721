/*
 * Runs the data downloads against HttpsStandin, which is started before each test, and checks what
 * each loader parses. The loaders cover talkgroup names, first names by call sign, nearby
 * repeaters, the DMR ID lookup with its disk copy and online test, and the DMR server list.
 * Loaders that call back are awaited with latches; the others are polled by waitFor.
 */
package de.telsalix.jaytrxpoc.data

import android.content.Context
import org.robolectric.RuntimeEnvironment
import de.telsalix.jaytrxpoc.stubs.HttpsStandin
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The downloads of data/ against the https stand-in, reached under the app's own host names. */
@RunWith(RobolectricTestRunner::class)
class NetDataTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before fun standin() = HttpsStandin.start()

    /**
     * Polls every 50 ms for up to 15 s, then asserts once more, so a timeout fails with the last
     * state of the condition.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(what())
    }

    @Test fun tgNames() {
        val done = CountDownLatch(1); var n = -1
        // force = true fetches even when a fresh copy exists. The callback's count must be 6.
        Tgdb.ensureFresh(ctx, force = true) { n = it; done.countDown() }
        assertTrue(done.await(15, TimeUnit.SECONDS))
        assertEquals(6, n)
        // HTML dropped, white space closed up
        assertEquals("DL Sachsen", Tgdb.name(262)); assertEquals("Bundesweit Test", Tgdb.name(2))
        // fresh for 6 h: no second fetch
        var again = false
        Tgdb.ensureFresh(ctx) { again = true }
        Thread.sleep(300); assertFalse(again)
    }

    @Test fun firstNames() {
        CallNames.loadFromUrl()
        // The lookup accepts a call with an SSID suffix and, in the next line, a call in lower
        // case.
        waitFor { CallNames.firstName("DK2XY-7") == "Sabine" }
        assertEquals("Jens", CallNames.firstName("do7qq"))
    }

    @Test fun nearbyRepeaters() {
        Repeaters.ensureLoaded(System.currentTimeMillis())
        waitFor { !Repeaters.isEmpty() }
        // The order of the list is asserted. The first hit lies under 1 km away and has rx 439.1,
        // and a point far from every entry gives an empty list.
        val near = Repeaters.nearby(51.34, 12.37)
        // DL1ABC is no network repeater
        assertEquals(listOf("DM0XYZ", "DO0QRP", "DB0ABC", "DB0FAR"), near.map { it.r.call })
        assertEquals(439.1, near[0].r.rx, 1e-9); assertTrue(near[0].km < 1.0)
        assertTrue(Repeaters.nearby(0.0, 0.0).isEmpty())
    }

    @Test fun callDbLookup() {
        val db = CallDb(ctx)
        val done = CountDownLatch(1); var got: CallDb.Entry? = null
        // lookup returns null for an ID not yet known and delivers the entry later through the
        // callback.
        assertNull(db.lookup(2620002) { got = it; done.countDown() })
        assertTrue(done.await(15, TimeUnit.SECONDS))
        assertEquals("DK2XY", got!!.call); assertEquals("Sabine", got!!.name)
        // position from the place search for "Berlin, Germany"
        assertEquals(52.52, got!!.lat, 1e-6); assertEquals(13.405, got!!.lon, 1e-6)
        // A new CallDb on the same context finds the entry with get, so the lookup stored it.
        assertEquals(got, CallDb(ctx).get(2620002))  // kept on disk
        assertTrue(db.testOnline(2620003).startsWith("radioid.net ok: 2620003 = DO7QQ, Magdeburg"))
        assertTrue(db.testOnline(1234567).startsWith("radioid.net: keine Daten zu 1234567"))
    }

    @Test fun dmrHosts() {
        val h = DmrHosts(ctx)
        assertFalse(h.loaded())
        // download reports the number of servers as text, and loaded() turns true only after it.
        assertEquals("11 Server", h.download())
        assertTrue(h.loaded())
        assertEquals(listOf("BM", "DMR+", "FreeDMR", "TGIF", "HB", "XLX"), h.groupsPresent())
        // group takes a lower-case key, while groupsPresent lists the names in upper case.
        val bm = h.group("bm")
        assertEquals(listOf("2341_United_Kingdom", "2621_Germany", "2622_Germany", "3102_United_States"), bm.map { it.label })
        assertEquals(62031, bm[1].port); assertTrue(bm[1].isBrandmeister)
        // A new DmrHosts finds all 11 entries without downloading.
        assertEquals(11, DmrHosts(ctx).all().size)  // read back from the saved file
    }
}
