/*
 * Runs DmrSession end to end under Robolectric against local MMDVM and Rewind master stubs and an
 * AMBE server stub or locally served firmware, with a second client as the far peer. A fake
 * microphone feeds a square wave with peak 8000, and DmrSession reports the received level into
 * played, so each direction is checked by level. Every stub, peer and server goes into closing and
 * is closed in reverse order after DmrSession is stopped. The tests cover login and reconnect,
 * group and private calls, reflector linking, SMS, refused passwords and both vocoders.
 */
package de.telsalix.jaytrxpoc.dmr

import android.content.Context
import com.sun.net.httpserver.HttpServer
import de.telsalix.jaytrxpoc.data.AppState
import de.telsalix.jaytrxpoc.stubs.AmbeServerStub
import de.telsalix.jaytrxpoc.stubs.MmdvmMasterStub
import de.telsalix.jaytrxpoc.stubs.RewindMasterStub
import de.telsalix.jaytrxpoc.vocoder.AmbeServerVocoder
import de.telsalix.jaytrxpoc.vocoder.Md380Firmware
import de.telsalix.jaytrxpoc.vocoder.Md380FwVocoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList

/** DMR jobs against the master and vocoder stand-ins: the app's DmrSession and a second client. */
@RunWith(RobolectricTestRunner::class)
class DmrJobsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Resources opened by a test; stop closes them in reverse order of adding.
     */
    private val closing = ArrayList<AutoCloseable>()
    /**
     * DMR ID of the app; private calls and SMS from the peer address it.
     */
    private val appId = 2620001
    /**
     * DMR ID of the second client.
     */
    private val peerId = 2620002
    /**
     * Highest receive level in percent since the last reset. It is set from the DmrSession
     * callback and read by the polling test thread.
     */
    @Volatile private var played = 0

    /**
     * Registers c for closing and returns it, so a stub can be created and registered in one
     * expression.
     */
    private fun <T : AutoCloseable> use(c: T) = c.also { closing.add(it) }
    /**
     * Polls ok every 20 ms and fails with the message once ms have passed while ok is still false.
     */
    private fun await(what: String, ms: Long = 4000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) { assertTrue("timeout: $what", System.currentTimeMillis() < end); Thread.sleep(20) }
    }

    @Before fun audio() {
        // Mikrofon: 1-kHz-Ton mit Spitze 8000; Empfangspegel in % merken.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                // Sleeping n/8 ms paces reads like a live 8 kHz source, so 160 samples take 20 ms.
                Thread.sleep(n / 8L)
                // Four samples at +8000 and four at -8000 make an 8-sample period, which is 1 kHz
                // at 8 kHz.
                for (i in 0 until n) a[off + i] = (if (i % 8 < 4) 8000 else -8000).toShort()
                return n
            }
        })
        // Keeps the maximum, so quiet frames after the call cannot hide the loud ones.
        DmrSession.onRxLevel = { played = maxOf(played, it) }
    }

    @After fun stop() {
        DmrSession.wanted = false
        // The session is stopped before the stubs it talks to are closed.
        DmrSession.stop()
        ShadowAudioRecord.clearSource()
        // runCatching lets every close run even when an earlier one throws.
        closing.reversed().forEach { runCatching { it.close() } }
    }

    /**
     * Builds an AppState on the local master with fixed TG 262, zero hang time and zero gain.
     * Without ambe, the firmware vocoder is selected and the AMBE port is 1.
     */
    private fun state(proto: String, port: Int, ambe: AmbeServerStub? = null) = AppState(ctx).apply {
        dmrProto = proto; dmrHost = "127.0.0.1"; dmrPort = port; dmrId = appId; dmrPassword = "geheim"
        dmrFixedTg = 262; dmrHangSec = 0; dmrGainDb = 0
        dmrVocoderMd380 = ambe == null; dmrAmbeHost = "127.0.0.1"; dmrAmbePort = ambe?.port ?: 1
        md380FwUrl = ""
    }

    private fun startApp(st: AppState) {
        DmrSession.wanted = true
        DmrSession.start(ctx, st)
        // Being online is not enough: tests wait for canTransmit before keying.
        await("online") { DmrSession.isOnline && DmrSession.canTransmit }
    }

    /**
     * A second MMDVM client under peerId. wants filters which calls it takes, and it is ONLINE
     * before this returns.
     */
    private fun mmdvmPeer(port: Int, got: MutableList<ByteArray>, wants: (Int, Boolean) -> Boolean) = MmdvmClient(
        "127.0.0.1", port, peerId, "", "geheim", "DL0TST", "", 2, lat = 0.0, lon = 0.0, location = "", software = "",
        onState = { _, _ -> }, onCallStart = { _, _, _, _ -> }, onAudio = { got.add(it) }, onCallEnd = { _, _ -> },
    ).also { it.wants = wants; it.start(); await("peer online") { it.state == DmrLink.State.ONLINE } }

    /**
     * A Rewind client under peerId on TG 262 that accepts every call, ONLINE before this returns.
     */
    private fun rewindPeer(port: Int, got: MutableList<ByteArray>) = RewindClient(
        "127.0.0.1", port, peerId, "geheim", 262, true, { _, _ -> }, { _, _, _, _ -> }, { got.add(it) }, { _, _ -> },
    ).also { it.wants = { _, _ -> true }; it.start(); await("peer online") { it.state == DmrLink.State.ONLINE } }

    /** Die App sendet 0,6 s Ton; die Gegenstelle muss Frames mit diesem Pegel bekommen. */
    private fun appTransmits(got: List<ByteArray>) {
        // Gain, gate and AGC are off, so the level sent should follow the square wave's peak of
        // 8000.
        DmrSession.txDown(micGainDb = 0, noiseGate = 0, agcOn = false, micSource = 0)
        Thread.sleep(600)
        DmrSession.txUp()
        // Each packet at the peer holds three 9-byte frames; one of them must decode to a level
        // between 7000 and 9000.
        await("frames at peer") { got.any { p -> (0 until 3).any { AmbeServerStub.levelOf(p.copyOfRange(it * 9, it * 9 + 9)) in 7000..9000 } } }
    }

    /** Die Gegenstelle sendet Frames mit Pegel 6000 an [dst]; die App muss sie hörbar abspielen. */
    private fun peerTransmits(peer: DmrLink, dst: Int, group: Boolean) {
        played = 0
        val f = AmbeServerStub.frameOf(6000)
        peer.txStart(dst, group)
        // Twelve packets of three frames each, sent 60 ms apart.
        repeat(12) { peer.txAudio(f + f + f); Thread.sleep(60) }
        // 6000 of 32768 is about 18 %, and 15 to 21 allows a few percent either way.
        await("audio played") { played in 15..21 }   // 6000 von 32768
        peer.txEnd(dst, group)
    }

    @Test fun mmdvmConnectsAndReconnects() {
        val master = use(MmdvmMasterStub("geheim"))
        startApp(state("MMDVM", master.port, use(AmbeServerStub())))
        // kick makes the master drop the client. The session must go offline and log in again, so
        // the master counts two logins.
        master.kick()
        await("offline after MSTCL") { !DmrSession.isOnline }
        await("back online", 8000) { DmrSession.isOnline }
        assertEquals(2, master.logins)
    }

    @Test fun rewindConnectsOneSessionPerTgAndReconnects() {
        val master = use(RewindMasterStub("geheim"))
        startApp(state("REWIND", master.port, use(AmbeServerStub())).apply { dmrTgs.add(de.telsalix.jaytrxpoc.data.TgEntry(91)) })
        // With 91 in dmrTgs besides fixed TG 262, the master must see one session per TG, each
        // subscribed to exactly one group.
        await("subscribed") { master.sessions.values.map { it.groups.toSet() }.toSet() == setOf(setOf(91), setOf(262)) }
        // Exactly one session registers a non-zero private ID, and it is the app's.
        assertEquals(listOf(appId), master.sessions.values.map { it.privateId }.filter { it != 0 })
        master.kick()
        await("offline after CLOSE") { !DmrSession.isOnline }
        await("back online", 8000) { DmrSession.isOnline }
    }

    @Test fun groupCallOverMmdvmThroughAmbeServer() {
        val master = use(MmdvmMasterStub("geheim"))
        startApp(state("MMDVM", master.port, use(AmbeServerStub())))
        val got = CopyOnWriteArrayList<ByteArray>()
        // The peer takes only group calls to 262, so frames arriving at it prove the app sent on
        // that TG.
        val peer = mmdvmPeer(master.port, got) { dst, group -> group && dst == 262 }
        closing.add(AutoCloseable { peer.stop() })
        appTransmits(got)
        peerTransmits(peer, 262, true)
        await("call ended") { !DmrSession.receiving }
        // After the peer's call, the session records 262 as the last talker's TG.
        assertEquals(262, DmrSession.lastTalkerTg)
    }

    @Test fun groupCallOverRewindThroughMd380Firmware() {
        val master = use(RewindMasterStub("geheim"))
        val st = state("REWIND", master.port).apply { md380FwUrl = firmwareServer() }
        // The firmware is fetched before the start. state() chose the firmware vocoder because no
        // AMBE stub was passed.
        assertTrue(Md380Firmware.download(ctx, st.md380FwUrl))
        startApp(st)
        val got = CopyOnWriteArrayList<ByteArray>()
        val peer = rewindPeer(master.port, got)
        closing.add(AutoCloseable { peer.stop() })
        appTransmits(got)
        peerTransmits(peer, 262, true)
    }

    @Test fun privateCallBothWays() {
        val master = use(MmdvmMasterStub("geheim"))
        startApp(state("MMDVM", master.port, use(AmbeServerStub())))
        val got = CopyOnWriteArrayList<ByteArray>()
        // The peer takes only private calls to its own ID, so the reply in appTransmits must go to
        // peerId.
        val peer = mmdvmPeer(master.port, got) { dst, group -> !group && dst == peerId }
        closing.add(AutoCloseable { peer.stop() })
        var rang = ""
        // rang gets the caller text followed by talkerPrivate, so a private call ends in true.
        DmrSession.onPrivateCall = { rang = it + DmrSession.talkerPrivate }
        peerTransmits(peer, appId, false)
        assertTrue(rang, rang.length > 4 && rang.endsWith("true"))   // Anrufer gezeigt, als Einzelruf
        // The caller becomes the private target for the answer.
        assertEquals(peerId, DmrSession.privateTo)
        await("call ended") { !DmrSession.receiving }
        // Die Antwort geht als Einzelruf an den Anrufer.
        appTransmits(got)
    }

    @Test fun privateCallToReflectorLinksDmrPlus() {
        val master = use(MmdvmMasterStub("geheim"))
        val st = state("MMDVM", master.port, use(AmbeServerStub())).apply { dmrNet = "DMR+" }
        startApp(st)
        val peer = master.peers.values.single()
        // With dmrNet set to DMR+, the login options begin with StartRef=4000.
        assertTrue(peer.options, peer.options.startsWith("StartRef=4000;"))
        DmrSession.setPrivateTo(4004)
        DmrSession.txDown(0, 0, false, 0)
        Thread.sleep(300)
        DmrSession.txUp()
        // Keying with private target 4004 relinks instead of calling: the master receives options
        // with StartRef=4004.
        await("options with reflector") { peer.options.contains("StartRef=4004;") }
        assertEquals(4004, peer.ref)
        // The relink also sets the fixed TG to 9 and clears the private target.
        assertEquals(9, st.dmrFixedTg)
        assertEquals(0, DmrSession.privateTo)
    }

    @Test fun smsSendAndReceiveOverRewind() {
        val master = use(RewindMasterStub("geheim"))
        startApp(state("REWIND", master.port, use(AmbeServerStub())))
        // The peer's received audio is not needed, so a list that nobody reads is passed.
        val peer = rewindPeer(master.port, ArrayList())
        closing.add(AutoCloseable { peer.stop() })
        val heard = CopyOnWriteArrayList<Pair<Int, String>>()
        DmrSms.onReceived = { from, text -> heard.add(from to text) }
        var sent: Pair<Boolean, String>? = null
        DmrSession.sendSms(peerId, "Hallo Peer") { ok, why -> sent = ok to why }
        // The SMS gets up to 7 s, and the callback reports success and a reason text.
        await("sms sent", 7000) { sent != null }
        assertTrue(sent!!.second, sent!!.first)
        await("sms at peer") { heard.contains(appId to "Hallo Peer") }
        assertTrue(peer.sendText(appId, "Antwort"))
        await("answer") { heard.contains(peerId to "Antwort") }
        // Sending to an ID that no client has registered fails.
        assertFalse(peer.sendText(4711, "niemand"))
    }

    @Test fun wrongPasswordsAreRefusedAndMmdvmSendsNoSms() {
        val mm = use(MmdvmMasterStub("anders"))
        val rw = use(RewindMasterStub("anders"))
        val states = CopyOnWriteArrayList<String>()
        // Both clients share one state callback, so the wait counts two refusals.
        val onState: (DmrLink.State, String) -> Unit = { st, info -> states.add("$st $info") }
        val a = MmdvmClient("127.0.0.1", mm.port, peerId, "", "geheim", "DL0TST", "", 2, lat = 0.0, lon = 0.0,
            location = "", software = "", onState = onState, onCallStart = { _, _, _, _ -> }, onAudio = {}, onCallEnd = { _, _ -> })
        val b = RewindClient("127.0.0.1", rw.port, peerId, "geheim", 91, true, onState, { _, _, _, _ -> }, {}, { _, _ -> })
        a.start(); b.start()
        closing.add(AutoCloseable { a.stop(); b.stop() })
        await("both refused") { states.count { it.startsWith("ERROR Anmeldung abgelehnt") } == 2 }

        val master = use(MmdvmMasterStub("geheim"))
        startApp(state("MMDVM", master.port, use(AmbeServerStub())))
        var sent: Pair<Boolean, String>? = null
        DmrSession.sendSms(peerId, "Hallo") { ok, why -> sent = ok to why }
        // The MMDVM path refuses SMS at once: the callback has already run when sendSms returns.
        assertEquals(false to "über DMR+/MMDVM noch nicht möglich", sent)
    }

    @Test fun vocoderStatusAndTestForBothVocoders() {
        val ambe = use(AmbeServerStub())
        val v = AmbeServerVocoder("127.0.0.1", ambe.port)
        closing.add(AutoCloseable { v.close() })
        assertEquals("AMBE3000R stand-in", v.probe())
        val frame = v.encode(ShortArray(160) { (if (it % 8 < 4) 3000 else -3000).toShort() })
        // A ±3000 square wave encodes to level 3000 and decodes to peak 3000.
        assertEquals(3000, AmbeServerStub.levelOf(frame))
        assertEquals(3000, v.decode(frame).maxOf { it.toInt() })

        val md = Md380FwVocoder(ctx)
        // Opening before the firmware is downloaded fails with a message containing "fehlt".
        assertTrue(runCatching { md.open() }.exceptionOrNull()!!.message!!.contains("fehlt"))
        assertTrue(Md380Firmware.download(ctx, firmwareServer()))
        md.open()
        assertTrue(Md380FwVocoder.status(), Md380FwVocoder.status().startsWith("bereit"))
        var enc = ByteArray(0); var dec = ShortArray(0)
        md.onEncoded = { enc = it }; md.onDecoded = { dec = it }
        // enc and dec are read straight after the calls, so both callbacks have run by then.
        md.encodeAsync(ShortArray(160) { 2000 }); md.decodeAsync(enc)
        // The encoded frame is 9 bytes, and the constant input of 2000 decodes with peak 2000.
        assertEquals(9, enc.size)
        assertEquals(2000, dec.maxOf { it.toInt() })
        md.close()
    }

    /** Kleiner http-Server mit Plugin, Firmware und SRAM-Abbild für md380FwUrl. */
    private fun firmwareServer(): String {
        // Port 0 lets the system pick a free port, and the returned URL uses the bound one.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/fw/") { ex ->
            val body = ex.requestURI.path.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        http.start()
        closing.add(AutoCloseable { http.stop(0) })
        return "http://127.0.0.1:${http.address.port}/fw"
    }
}
