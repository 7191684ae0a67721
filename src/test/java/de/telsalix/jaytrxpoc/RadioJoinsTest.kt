/*
 * Runs MainActivity against local servers in the same JVM: FmReflector for FM, and MmdvmMasterStub
 * with AmbeServerStub for DMR. It checks how radio features act while the program is connected,
 * covering the scan timer, radio mode, phone calls, LEDs, private-call ringing, the service
 * notification and the MD380 vocoder setup. ShadowAudioRecord feeds a square wave so transmissions
 * carry audio, and the Speaker shadow appends what is played to the played list. start() and
 * dmrStart() write settings into AppState before building the activity, then wait until it is
 * online. Everything opened is added to closing, and tearDown closes it in reverse and resets the
 * process-wide state of RadioSession, AudioOut, DmrSession, RxArbiter and the link singletons.
 */
package de.telsalix.jaytrxpoc

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import android.view.KeyEvent
import android.view.View
import com.sun.net.httpserver.HttpServer
import de.telsalix.jaytrxpoc.audio.AudioOut
import de.telsalix.jaytrxpoc.audio.RingPlayer
import de.telsalix.jaytrxpoc.audio.RxArbiter
import de.telsalix.jaytrxpoc.audio.TxPipeline
import de.telsalix.jaytrxpoc.data.AppState
import de.telsalix.jaytrxpoc.data.NetworkProfile
import de.telsalix.jaytrxpoc.data.RadioMode
import de.telsalix.jaytrxpoc.data.TgEntry
import de.telsalix.jaytrxpoc.dmr.DmrLink
import de.telsalix.jaytrxpoc.dmr.DmrSession
import de.telsalix.jaytrxpoc.dmr.MmdvmClient
import de.telsalix.jaytrxpoc.hw.PocKeys
import de.telsalix.jaytrxpoc.hw.PocLeds
import de.telsalix.jaytrxpoc.net.ReflectorClient
import de.telsalix.jaytrxpoc.stubs.AmbeServerStub
import de.telsalix.jaytrxpoc.stubs.FmReflector
import de.telsalix.jaytrxpoc.stubs.MmdvmMasterStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** Parts of the first commit that nothing called, joined where the program has their place; each from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Speaker::class])
class RadioJoinsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val st get() = AppState.get(app)
    /**
     * Registration order matters, because tearDown closes these in reverse.
     */
    private val closing = ArrayList<AutoCloseable>()
    /**
     * Copy-on-write because player threads append while the test thread counts and clears.
     */
    private val played = CopyOnWriteArrayList<Int>()
    private lateinit var refl: FmReflector

    @Before fun setUp() {
        AppState::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        // Speaker keeps its target list in a static field, so each test points it at its own list.
        Speaker.played = played
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {     // a loud square wave, in real time
            override fun readInShortArray(b: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                // Sleeping n/16 ms for n samples paces reads at 16000 samples per second; 320
                // samples take 20 ms. Samples run in a period of 16: eight at +8000, then eight at
                // -8000.
                Thread.sleep(n / 16L); for (i in 0 until n) b[off + i] = (if (i % 16 < 8) 8000 else -8000).toShort(); return n
            }
        })
    }

    @After fun tearDown() {
        endMain()
        // These statics outlive the test, so they are set back to the values the next test expects
        // at start.
        RadioSession.phoneCallActive = false
        RadioSession.controller?.disconnect(); RadioSession.controller = null
        // Reversed so later registrations, such as clients and peers, close before the servers
        // registered earlier. runCatching keeps one failing close from skipping the rest.
        closing.reversed().forEach { runCatching { it.close() } }
        ShadowAudioRecord.clearSource()
        AudioOut.pipeline.fmMuted = false; DmrSession.setRxMuted(false)
        RxArbiter.pinned = RxArbiter.Mode.NONE; RxArbiter.modeHoldSec = 60; RxArbiter.clearHold()
        for (c in listOf(de.telsalix.jaytrxpoc.hw.DialLink::class.java, de.telsalix.jaytrxpoc.hw.CubeLink::class.java))
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Gives threads still finishing after the closes 400 ms of wall time before the next test.
        Thread.sleep(400)
    }

    /**
     * Waits up to 6 s by default for cond to become true; it returns false if time runs out.
     */
    private fun waitFor(ms: Long = 6000, cond: () -> Boolean) = idleUntil(ms, cond)
    private var started: org.robolectric.android.controller.ActivityController<MainActivity>? = null
    private fun activity() = startMain().also { started = it }.get()
    /** A tap on the view reading [text] (or its clickable row). */
    private fun tap(v: View, text: String) { var x: View = find(v, text)!!; while (!x.isClickable) x = x.parent as View; x.performClick() }
    private fun key(a: MainActivity, code: Int, down: Boolean) { a.dispatchKeyEvent(KeyEvent(if (down) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, code)) }
    /**
     * Builds the service from the intent the activity started and registers its destroy for
     * tearDown.
     */
    private fun service() = Robolectric.buildService(RadioService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        .also { c -> closing += AutoCloseable { c.destroy() } }

    /** The program with DL1AAA's profile on the reflector stand-in, connected at start. */
    private fun start(setup: AppState.() -> Unit = {}): MainActivity {
        // Two accounts, each a call mapped to its key; the program uses the first, and station()
        // or a second controller uses the other.
        refl = FmReflector(mapOf("DL1AAA" to "ka", "DL2BBB" to "kb")).also { closing += it }
        // One profile pointing at the reflector's port for both port fields, on TG 26.
        st.profiles.clear(); st.profiles += NetworkProfile("Test", "127.0.0.1", refl.port, refl.port, "DL1AAA", "ka", 26, "26")
        st.tgs.clear(); st.tgs += TgEntry(26); st.autoConnect = true
        st.setup(); st.save()
        val a = activity()
        // Returns only once the UI reports online, so each test begins connected.
        assertTrue(waitFor { a.ui.online })
        return a
    }

    /** DL2BBB on TG 26 with the program's ReflectorClient. */
    private fun station(): ReflectorClient =
        reflectorStation(refl, "DL2BBB", "kb", 26).also { c -> closing += AutoCloseable { c.disconnect() } }

    private fun talk(c: ReflectorClient, ms: Long) {
        // Sends the square-wave microphone audio over the station's own UDP socket with its id and
        // sequence counter for ms milliseconds, between setTx(true) and setTx(false).
        val tx = TxPipeline(c.udpSocket()!!, c.udpTarget(), c.clientId, { c.nextSeq() }, platformFx = false)
        c.setTx(true); tx.start(); Thread.sleep(ms); tx.stop(); c.setTx(false)
    }

    /** The program on the MMDVM master stand-in (TG 262) and a peer station there; [ready] waits for the vocoder. */
    private fun dmrStart(ready: Boolean = true, setup: AppState.() -> Unit = {}): Pair<MainActivity, MmdvmClient> {
        val master = MmdvmMasterStub("geheim").also { closing += it }
        val ambe = AmbeServerStub().also { closing += it }
        // Registered between the servers and the peer, so at close the peer stops first, then
        // DmrSession, then the AMBE server, then the master.
        closing += AutoCloseable { DmrSession.wanted = false; DmrSession.stop() }
        st.profiles.clear(); st.autoConnect = true
        st.dmrEnabled = true; st.dmrProto = "MMDVM"; st.dmrHost = "127.0.0.1"; st.dmrPort = master.port; st.dmrId = 2620001
        // A hang time of 0 and md380 off make the session use the AMBE server at ambe.port for its
        // vocoder.
        st.dmrPassword = "geheim"; st.dmrFixedTg = 262; st.dmrHangSec = 0; st.dmrVocoderMd380 = false
        st.dmrAmbeHost = "127.0.0.1"; st.dmrAmbePort = ambe.port; st.md380FwUrl = ""
        st.setup(); st.save()
        val a = activity()
        // With ready = false only the online state is awaited, so a test can start before transmit
        // is possible.
        assertTrue(waitFor { DmrSession.isOnline && (!ready || DmrSession.canTransmit) })
        val peer = MmdvmClient("127.0.0.1", master.port, 2620002, "", "geheim", "DL0TST", "", 2, lat = 0.0, lon = 0.0,
            location = "", software = "", onState = { _, _ -> }, onCallStart = { _, _, _, _ -> }, onAudio = {}, onCallEnd = { _, _ -> })
        // wants returns true for every call, so the peer takes all traffic from the master.
        peer.wants = { _, _ -> true }; peer.start(); closing += AutoCloseable { peer.stop() }
        assertTrue(waitFor { peer.state == DmrLink.State.ONLINE })
        return a to peer
    }

    private fun peerTalks(peer: MmdvmClient) {
        val f = AmbeServerStub.frameOf(6000)
        // Sends 12 bursts of three frames 60 ms apart, about 720 ms of group audio on TG 262.
        peer.txStart(262, true); repeat(12) { peer.txAudio(f + f + f); Thread.sleep(60) }; peer.txEnd(262, true)
    }

    @Test fun scanTimerReturnsToScanWhileTheControllerRuns() {
        // idleTimeout = 1 sets the scan timer to 1 s.
        val a = start { idleTimeout = 1 }
        key(a, KeyEvent.KEYCODE_POUND, true); key(a, KeyEvent.KEYCODE_POUND, false)      // # = TG list
        tap(a.ui.tgView, "TG 26")
        assertTrue(waitFor { a.ui.activeTg == 26 })
        started!!.pause()                                         // screen off: the controller's own timer runs on
        // The 1.1 s sleep and the 2 s looper advance pass the 1 s scan timer in both wall and
        // scheduled time.
        Thread.sleep(1100); ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // Both the UI and the reflector's view of the client must be back on TG 0.
        assertTrue(waitFor { a.ui.activeTg == 0 && refl.clients().single().tg == 0 })
    }

    @Test fun radioModeFromTheMenuDecidesWhichSideIsHeard() {
        val a = start { idleTimeout = 5 }
        assertEquals(5, RxArbiter.modeHoldSec)                    // Dual: a side holds the speaker for the Scan-Timer
        val b = station()
        a.ui.menu.open(); a.ui.menu.push(a.ui.menu.dmrPage())
        RxArbiter.mark(RxArbiter.Mode.DMR)                        // a DMR hold from before does not keep FM mute
        // In the initial Dual mode, one tap moves to FM, which the next assertion checks; a second
        // tap moves to DMR.
        tap(a.ui.menu, "Betriebsart")
        assertEquals(RadioMode.FM, st.radioMode)
        talk(b, 600)
        // Waits until at least ten values recorded by Speaker exceed 3000.
        assertTrue(waitFor { played.count { it > 3000 } >= 10 })
        tap(a.ui.menu, "Betriebsart")
        assertEquals(RadioMode.DMR, st.radioMode)
        // The 1.6 s pause before clearing keeps late output from the first transmission out of the
        // count.
        Thread.sleep(1600); played.clear()
        talk(b, 600)
        Thread.sleep(300)
        assertTrue(played.none { it > 1000 })                     // nur DMR: FM is not played
    }

    @Test fun phoneCallEndsAndBlocksDmrSendingAndMutesItsReceive() {
        val (a, peer) = dmrStart { radioMode = RadioMode.DMR }
        val svc = service().get()
        key(a, PocKeys.PTT_KEY, true)
        assertTrue(waitFor { DmrSession.transmitting })
        // The phone state is changed on the TelephonyManager of the running service, which was
        // created just above.
        val tm = shadowOf(svc.getSystemService(TelephonyManager::class.java))
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING)
        assertTrue(waitFor { RadioSession.phoneCallActive && !DmrSession.transmitting })
        // PTT is released and pressed again while the call rings; within 500 ms no new
        // transmission may start.
        key(a, PocKeys.PTT_KEY, false); key(a, PocKeys.PTT_KEY, true)
        assertFalse(waitFor(500) { DmrSession.transmitting })
        key(a, PocKeys.PTT_KEY, false)
        Thread.sleep(300); played.clear()
        peerTalks(peer)
        // With the call active, the peer's audio must not reach the speaker above 1000.
        assertTrue(played.none { it > 1000 })
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertTrue(waitFor { !RadioSession.phoneCallActive })
        Thread.sleep(300)
        peerTalks(peer)
        // After the call ends, the same transmission must be heard again.
        assertTrue(waitFor { played.count { it > 3000 } >= 5 })
    }

    @Test fun ledsFollowSendingAndReceivingOnlyWhereTheDeviceCanDriveThem() {
        fun field(name: String) = PocLeds::class.java.getDeclaredField(name).apply { isAccessible = true }
        // Clears the private tried and cur fields so init runs its detection again for this test.
        field("tried").setBoolean(PocLeds, false); field("cur").setInt(PocLeds, 0)
        PocLeds.init(app)
        val a = start()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val b = station()
        // a phone without device LEDs: no LED notice at TX or RX
        assertFalse(PocLeds.supported)
        key(a, PocKeys.PTT_KEY, true)
        assertTrue(waitFor { a.ui.txActive })
        key(a, PocKeys.PTT_KEY, false)
        Thread.sleep(1600)
        Thread { talk(b, 800) }.start()
        assertTrue(waitFor { a.ui.rxActive })
        assertTrue(nm.allNotifications.none { it.extras.getString(Notification.EXTRA_TITLE) in setOf("Senden", "Empfang", "Status-LED") })
        assertTrue(waitFor { !a.ui.rxActive })
        // a P50 (its LED path set as init sets it there): code 1 while sending, 2 while receiving
        field("notifMgr").set(PocLeds, app.getSystemService(NotificationManager::class.java)); field("p50").setBoolean(PocLeds, true)
        closing += AutoCloseable { field("p50").setBoolean(PocLeds, false) }
        // The LED code is read from the ledARGB of notification 5501.
        fun led() = nm.getNotification(5501)?.ledARGB
        key(a, PocKeys.PTT_KEY, true)
        // Code 1 must be shown while sending and must change after PTT is released.
        assertTrue(waitFor { led() == 1 })
        key(a, PocKeys.PTT_KEY, false)
        assertTrue(waitFor { led() != 1 })
        Thread.sleep(1600)
        Thread { talk(b, 800) }.start()
        assertTrue(waitFor { led() == 2 })
    }

    @Test fun incomingPrivateCallRingsUntilRejectedOrCanceled() {
        val a = start()
        // Ringing is judged by RingPlayer's private track field being non-null.
        fun ringing() = RingPlayer::class.java.getDeclaredField("track").apply { isAccessible = true }.get(RingPlayer) != null
        // A second controller joins as the other account, using FmPathTest's UI, to send the
        // private-call invitation.
        val b = RadioController("127.0.0.1", refl.port, refl.port, "DL2BBB", "kb", 26, "26", FmPathTest.Ui())
        closing += AutoCloseable { b.disconnect() }
        b.connect()
        assertTrue(waitFor { refl.clients().any { it.call == "DL2BBB" } })
        b.setPrivateCallTo("DL1AAA")
        assertTrue(waitFor { a.ui.incomingCall.isOpen() && ringing() })
        assertTrue(played.any { it > 3000 })
        tap(a.ui.incomingCall, "✕")                              // Ablehnen
        assertFalse(ringing())
        // Clearing and then setting the target again sends a new invitation after the rejection.
        b.setPrivateCallTo(""); b.setPrivateCallTo("DL1AAA")
        assertTrue(waitFor { ringing() })
        b.setPrivateCallTo("")                                   // the caller gives up
        assertTrue(waitFor { !ringing() && a.ui.pendingInviteFrom.isEmpty() })
    }

    @Test fun serviceNotificationShowsProfileTgAndTalker() {
        val a = start()
        service()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Notification 42 is read as "title / text", or null while it is absent.
        fun shown() = nm.getNotification(42)?.extras?.let { it.getString(Notification.EXTRA_TITLE) + " / " + it.getString(Notification.EXTRA_TEXT) }
        key(a, KeyEvent.KEYCODE_POUND, true); key(a, KeyEvent.KEYCODE_POUND, false)      // # = TG list
        tap(a.ui.tgView, "TG 26")
        // The title joins the profile name and the selected TG, and the text is the idle line.
        assertTrue(waitFor { shown() == "Test · TG 26 / Funk läuft im Hintergrund" })
        val b = station(); Thread { talk(b, 800) }.start()
        // While the other station talks, its call replaces the text line.
        assertTrue(waitFor { shown() == "Test · TG 26 / DL2BBB" })
    }

    @Test fun md380SetUpFromTheMenuIsTakenByTheRunningDmr() {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers any path under /fw/ with status 200 and the path itself as the body.
        http.createContext("/fw/") { ex -> val b = ex.requestURI.path.toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        http.start(); closing += AutoCloseable { http.stop(0) }
        // With MD380 selected and nothing set up, the session cannot transmit yet, so the wait for
        // ready is skipped.
        val (a, _) = dmrStart(ready = false) { dmrVocoderMd380 = true; md380FwUrl = "http://127.0.0.1:${http.address.port}/fw" }
        assertTrue(waitFor { DmrSession.vocoderInfo.startsWith("fehlt") })
        val m = a.ui.menu
        m.open(); m.push(m.vocoderPage())
        tap(m, "Einrichten")
        tap(m, "Verstanden – einrichten")
        // Up to 15 s for the download from the local server and the vocoder setup to finish.
        assertTrue(waitFor(15000) { DmrSession.canTransmit })
        assertFalse(DmrSession.vocoderInfo.startsWith("fehlt"))
    }
}
