package de.telsalix.jaytrxpoc

import android.location.Location
import de.telsalix.jaytrxpoc.data.AppState
import de.telsalix.jaytrxpoc.data.AprsMessages
import de.telsalix.jaytrxpoc.data.AprsStore
import de.telsalix.jaytrxpoc.data.PositionSource
import de.telsalix.jaytrxpoc.hw.GpsProvider
import de.telsalix.jaytrxpoc.net.AprsIsClient
import de.telsalix.jaytrxpoc.stubs.AprsIsStandin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** AprsSession against the APRS-IS stand-in; a second AprsIsClient (DL2XYZ) is the other station. */
@RunWith(RobolectricTestRunner::class)
class AprsSessionTest {
    private lateinit var server: AprsIsStandin
    private lateinit var st: AppState
    private val heard = LinkedBlockingQueue<String>()
    private lateinit var peer: AprsIsClient

    @Before fun setUp() {
        server = AprsIsStandin()
        st = AppState.get(RuntimeEnvironment.getApplication())
        // Call plus SSID 9 make the session's station DL1ABC-9, the address the peer later sends
        // its ack and message to.
        st.active!!.call = "DL1ABC"; st.aprsSsid = 9; st.aprsEnabled = true; st.aprsSmartBeacon = false
        st.aprsRxEnabled = true; st.aprsRadiusKm = 25; st.aprsSymTable = '/'; st.aprsSymCode = '['
        st.aprsComment = "JaYTrX-App"; st.aprsTgInComment = false
        // 50.1 and 8.6 show up in beacons as 5006.00N/00836.00E: 0.1° is 6.00 minutes and 0.6° is
        // 36.00 minutes.
        st.posSource = PositionSource.MANUAL; st.posLat = 50.1; st.posLon = 8.6
        st.posSpeedKmh = 0.0; st.posBearing = 0.0; st.posAltM = Double.NaN
        AprsMessages.clearAll(); AprsStore.clear()
        peer = AprsIsClient(listOf("euro.aprs2.net"), 14580, "DL2XYZ", AprsIsClient.passcode("DL2XYZ")) {}
        // Range filter of 50 km around the session's position, so the session's beacons are passed
        // to the peer.
        peer.filter = "r/50.1/8.6/50"
        peer.onPacket = { heard.add(it.substringAfter(":")) }
        peer.start()
        assertTrue(until { peer.isConnected })                          // its filter is in before the beacon
        AprsSession.start(RuntimeEnvironment.getApplication())
        assertTrue(next().startsWith("=5006.00N/00836.00E["))     // Bake nach dem Verbinden
    }
    @After fun tearDown() { AprsSession.stop(); peer.close(); server.close() }

    /**
     * Polls up to 50 times, 100 ms apart (about 5 s), then checks once more.
     */
    private fun until(ok: () -> Boolean): Boolean { repeat(50) { if (ok()) return true; Thread.sleep(100) }; return ok() }
    /**
     * Returns an empty string on timeout, so assertEquals("", next(1)) checks that nothing arrived
     * within 1 s.
     */
    private fun next(s: Long = 5) = heard.poll(s, TimeUnit.SECONDS) ?: ""
    /** 10 s on the session thread's clock, once its earlier work is done. */
    private fun tick() = shadowOf(AprsSession.handler!!.looper).run { idle(); idleFor(Duration.ofSeconds(10)) }
    /** Pretends the last beacon went out [ms] earlier (the session times beacons by the wall clock). */
    private fun age(ms: Long) = AprsSession::class.java.getDeclaredField("lastBeaconAt").run {
        // Subtracting ms moves the stored time into the past, so the next check sees that much
        // more time elapsed.
        isAccessible = true; setLong(AprsSession, getLong(AprsSession) - ms)
    }

    @Test fun connectsAndBeaconsOnTimerNowAndQrt() {
        assertEquals("✓ aprs2.thueringen.link", AprsSession.connStatus())
        assertEquals(2, AprsSession.connLevel())
        st.aprsIntervalMin = 20
        // With a 20 min interval, 19 min plus the 10 s tick is not yet due, so nothing is sent;
        // one more minute makes it due.
        age(19 * 60_000L); tick(); assertEquals("", next(1))
        age(60_000L); tick(); assertTrue(next().startsWith("=5006.00N/00836.00E["))
        AprsSession.beaconNow(); assertTrue(next().startsWith("=5006.00N"))
        AprsSession.sendQrt(); assertEquals(">QRT · JaYTrX-App, 73", next())
    }

    @Test fun smartBeaconingByRateAndTurn() {
        st.aprsSmartBeacon = true; st.aprsAnchor = false
        st.aprsSbFastKmh = 100; st.aprsSbFastSec = 60; st.aprsSbSlowKmh = 5; st.aprsSbSlowRate = 20
        st.posSpeedKmh = 120.0
        age(61_000L); tick()
        // 120 km/h is above the 100 km/h fast speed, so the 60 s rate applies and 61 s is due;
        // 360/064 is course and speed, bearing 0 shown as 360 and 120 km/h ≈ 64.8 knots cut to
        // 064.
        assertTrue(next().startsWith("=5006.00N/00836.00E[360/064"))   // schnell: alle 60 s
        st.posBearing = 90.0                                             // Kurve um 90° bei 120 km/h
        // A 90° turn at speed fires a beacon after only 16 s, well under the 60 s rate.
        age(16_000L); tick(); assertTrue(next().startsWith("=5006.00N/00836.00E[090/064"))
        st.posSpeedKmh = 0.0                                             // langsam: alle 20 min
        // At 0 km/h the course/speed field is gone and the comment follows the symbol directly.
        age(61_000L); tick(); assertTrue(next().startsWith("=5006.00N/00836.00E[JaYTrX"))
        // Two more minutes at standstill are far below the 20 min slow rate, so nothing is sent.
        age(2 * 60_000L); tick(); assertEquals("", next(1))
    }

    @Test fun gpsAndManualPositionMoveBeaconAndFilter() {
        st.posSource = PositionSource.GPS; st.posAutoUpdate = true
        // Reflection reaches the session's private GpsProvider so a location can be fed in
        // directly.
        val gps = AprsSession::class.java.getDeclaredField("gps").run { isAccessible = true; get(AprsSession) } as GpsProvider
        gps.onLocationChanged(Location("gps").apply { latitude = 50.2; longitude = 8.7; accuracy = 10f; time = 1 })
        assertEquals(50.2, st.posLat, 1e-9)
        // 50.2 and 8.7 become 5012.00N and 00842.00E (0.2° = 12 minutes, 0.7° = 42 minutes).
        AprsSession.beaconNow(); assertTrue(next().startsWith("=5012.00N/00842.00E["))
        st.posSource = PositionSource.MANUAL; st.posLat = 50.0; st.posLon = 8.5
        // 50.0 and 8.5 become 5000.00N/00830.00E.
        AprsSession.manualPositionSet(); assertTrue(next().startsWith("=5000.00N/00830.00E["))
    }

    @Test fun stationsFromReceivedPositions() {
        peer.sendBeacon("=5010.00N/00840.00E>mobil")
        val far = AprsIsClient(listOf("euro.aprs2.net"), 14580, "DK9FAR", AprsIsClient.passcode("DK9FAR")) {}
        far.onConnected = { far.sendBeacon("=4800.00N/01100.00E>weit weg") }
        far.start()
        // One second lets DK9FAR connect and send its far-away beacon before it disconnects.
        Thread.sleep(1000); far.close()
        assertTrue(until { AprsStore.count() > 0 })
        // Only DL2XYZ lies within the 25 km radius; DK9FAR at 48N 11E is far outside it.
        val near = AprsStore.nearby(st.posLat, st.posLon, System.currentTimeMillis()).single()
        assertEquals("DL2XYZ", near.st.call)
        // From 50.1/8.6 to 50.1667/8.6667: about 7.4 km north and 4.8 km east (cos 50.1° ≈ 0.64),
        // about 8.8 km.
        assertEquals(8.8, near.distKm, 0.1)
        assertEquals('>', near.st.symCode)
    }

    @Test fun messagesWithAckAndRetryBothWays() {
        val no = AprsSession.sendAprsMessage("dl2xyz", "hallo")
        val line = next()
        // The addressee is upper-cased and padded to nine characters, and the message number
        // follows after {.
        assertEquals(":DL2XYZ   :hallo{$no", line)
        // Two ticks move the session clock 20 s, past the retry delay, so the same line goes out
        // again.
        tick(); tick(); assertEquals(line, next())                      // ohne ack nach 12 s erneut
        peer.sendAck("DL1ABC-9", no)
        assertTrue(until { AprsMessages.threadOf("DL2XYZ").single().acked })
        // Once acked, further ticks send nothing.
        tick(); tick(); assertEquals("", next(1))                        // quittiert: Schluss

        peer.sendMessage("DL1ABC-9", "hi zurück", "7")
        // An incoming message numbered 7 is answered with ack7 to its sender.
        assertEquals(":DL2XYZ   :ack7", next())
        val inc = AprsMessages.threadOf("DL2XYZ").last()
        assertTrue(inc.incoming); assertEquals("hi zurück", inc.text); assertEquals(1, AprsMessages.unreadCount())
    }
}
