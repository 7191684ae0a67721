package de.telsalix.jaytrxpoc

import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import de.telsalix.jaytrxpoc.audio.AudioDuck
import de.telsalix.jaytrxpoc.audio.AudioOut
import de.telsalix.jaytrxpoc.audio.BtSco
import de.telsalix.jaytrxpoc.audio.OpusCodec
import de.telsalix.jaytrxpoc.audio.RxArbiter
import de.telsalix.jaytrxpoc.audio.TxPipeline
import de.telsalix.jaytrxpoc.data.NetworkProfile
import de.telsalix.jaytrxpoc.net.ReflectorClient
import de.telsalix.jaytrxpoc.sstv.SstvModes
import de.telsalix.jaytrxpoc.sstv.SstvSession
import de.telsalix.jaytrxpoc.stubs.FmReflector
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/** Robolectric's AudioTrack shadow, also hearing the 16-bit writes: the peak of each block goes to [played]. */
@Implements(AudioTrack::class)
class Speaker : ShadowAudioTrack() {
    companion object { @Volatile var played: MutableList<Int> = mutableListOf() }
    @Implementation protected fun native_write_short(d: ShortArray, off: Int, n: Int, format: Int, blocking: Boolean): Int {
        played += (off until off + n).maxOfOrNull { abs(d[it].toInt()) } ?: 0
        return n
    }
}

/** The FM path as the program joins it: RadioController from a network profile, against the reflector stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Speaker::class])
class FmPathTest {
    private val keys = mapOf("DL1AAA" to "ka", "DL2BBB" to "kb", "DL3CCC" to "kc")
    private lateinit var refl: FmReflector
    private val ctrls = mutableListOf<RadioController>()
    private val raws = mutableListOf<ReflectorClient>()

    // Mikrofon: Sinus mit einstellbarem Pegel, in Echtzeit (20 ms je Frame)
    @Volatile private var micAmp = 8000
    @Volatile private var micHz = 440.0
    private var micN = 0L
    private var micT0 = 0L
    private var micRec: Any? = null
    // Lautsprecher: Spitzenpegel je geschriebenem Block
    private val played = CopyOnWriteArrayList<Int>()

    class Ui : RadioUi {
        val events = CopyOnWriteArrayList<String>()
        @Volatile var rxLevel = 0
        override fun onTalker(tg: Int, call: String, active: Boolean) { events += "talker $tg $call $active" }
        override fun onQsy(tg: Int) { events += "qsy $tg" }
        override fun onTgChanged(tg: Int) { events += "tg $tg" }
        override fun onTx(active: Boolean) { events += "tx $active" }
        override fun onVu(level: Int) {}
        override fun onPrivCall(text: String) {}
        override fun onTxAutoStop(reason: String) { events += "autostop $reason" }
        override fun onConnected(clientId: Int) { events += "connected" }
        override fun onDisconnected() { events += "disconnected" }
        override fun onBlocked(text: String) { events += "blocked" }
        override fun onRxLevel(level: Int) { if (level > rxLevel) rxLevel = level }
        override fun log(msg: String, level: String) { events += "log $level $msg" }
    }

    @Before fun setUp() {
        val ctx = RuntimeEnvironment.getApplication()
        SstvSession.init(ctx); AudioDuck.release(); AudioDuck.init(ctx); BtSco.init(ctx)
        RxArbiter.clearHold(); RxArbiter.pinned = RxArbiter.Mode.NONE; AudioOut.pipeline.fmMuted = false
        refl = FmReflector(keys)
        ShadowAudioRecord.setSourceProvider { rec -> if (rec !== micRec) { micRec = rec; micN = 0 }; object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(b: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                if (micN == 0L) micT0 = System.currentTimeMillis()
                Thread.sleep(maxOf(0L, micT0 + micN / 16 - System.currentTimeMillis()))   // Echtzeit
                for (i in 0 until n) b[off + i] = (micAmp * sin(2 * PI * micHz * micN++ / 16000)).toInt().toShort()
                return n
            }
        } }
        Speaker.played = played
    }

    @After fun tearDown() {
        RadioSession.phoneCallActive = false; RadioSession.controller = null
        ctrls.forEach { it.disconnect() }; raws.forEach { it.disconnect() }
        refl.close(); ShadowAudioRecord.clearSource()
        Thread.sleep(400)    // the shared RX loop ends (it polls every 200 ms) before the next test starts it
    }

    private fun profile(call: String, key: String = keys.getValue(call)) =
        NetworkProfile("Test", "127.0.0.1", refl.port, refl.port, call, key, 26, "26,91")

    /** As the program builds it from the active network profile. */
    private fun controller(p: NetworkProfile, ui: Ui) =
        RadioController(p.host, p.tcpPort, p.udpPort, p.call, p.authKey, p.primaryTg, p.monitor, ui).also { ctrls += it }

    private fun waitFor(ms: Long = 5000, cond: () -> Boolean) = idleUntil(ms, cond)

    private fun connected(call: String): Pair<RadioController, Ui> {
        val ui = Ui(); val c = controller(profile(call), ui); c.jitterMs = -1; c.connect()
        assertTrue(waitFor { c.isConnected && "tg 0" in ui.events })   // onAuthOk done
        return c to ui
    }

    /** A second station with the program's ReflectorClient; [audio] gets each received Opus frame. */
    private fun station(call: String, tg: Int, audio: (ByteArray) -> Unit = {}): ReflectorClient =
        reflectorStation(refl, call, keys.getValue(call), tg, audio).also { raws += it }

    /** [c] talks for [ms] through the program's TxPipeline (mic → Opus → UDP). */
    private fun talk(c: ReflectorClient, ms: Long) {
        val tx = TxPipeline(c.udpSocket()!!, c.udpTarget(), c.clientId, { c.nextSeq() }, platformFx = false)
        c.setTx(true); tx.start(); Thread.sleep(ms); tx.stop(); c.setTx(false)
    }

    @Test fun connectsAndLogsIn() {
        val (c, ui) = connected("DL1AAA")
        assertTrue(waitFor { refl.clients().singleOrNull()?.nodeInfo?.contains("JaYTrX-App") == true })
        val s = refl.clients().single()
        assertEquals(setOf(26, 91), s.monitor)
        assertEquals(0, s.tg)
        assertTrue(ui.events.containsAll(listOf("connected", "tg 0")))
        // the stand-in's pings keep the client's watchdog quiet
        Thread.sleep(6000); assertTrue(c.isConnected)
        // wrong key: refused
        val ui2 = Ui(); val bad = controller(profile("DL2BBB", key = "wrong"), ui2); bad.connect()
        assertTrue(waitFor { ui2.events.any { it.startsWith("log err") } })
        assertFalse(bad.isConnected)
    }

    @Test fun selectsAndMonitorsTgs() {
        val (c, ui) = connected("DL1AAA")
        c.selectTg(262)
        assertTrue(waitFor { refl.clients().single().tg == 262 })
        c.updateMonitor("91,4000+")
        assertTrue(waitFor { refl.clients().single().monitor == setOf(91, 4000) })
        c.resumeScan()
        assertTrue(waitFor { refl.clients().single().tg == 0 } && c.isIdle)
        // a talker on a monitored TG pulls the scanning station onto it
        val b = station("DL2BBB", 4000)
        Thread { talk(b, 600) }.start()
        assertTrue(waitFor { ui.events.contains("talker 4000 DL2BBB true") })
        assertTrue(waitFor { refl.clients().first { it.call == "DL1AAA" }.tg == 4000 })
        assertEquals(4000, c.currentTg)
        // QSY from the reflector reaches the UI
        b.requestQsy(777)
        assertTrue(waitFor { ui.events.contains("qsy 777") })
    }

    @Test fun twoStationsOneTalksTheOtherHears() {
        val (c, ui) = connected("DL1AAA")
        val b = station("DL2BBB", 26)
        played.clear()
        val am = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java))
        Thread { talk(b, 1000) }.start()
        assertTrue(waitFor { ui.events.contains("talker 26 DL2BBB true") })
        assertTrue(waitFor { am.lastAudioFocusRequest != null })        // other apps ducked
        assertTrue(waitFor { ui.events.contains("talker 26 DL2BBB false") })
        Thread.sleep(1600); c.tickIdle(System.currentTimeMillis())
        assertTrue(am.lastAbandonedAudioFocusRequest != null)
        // decoded and played: ~0.8 s of a loud tone, not silence
        assertTrue(waitFor { played.count { it > 3000 } >= 20 })
        assertTrue(ui.rxLevel > 10)
    }

    @Test fun totAndVoxEndTransmission() {
        val heard = CopyOnWriteArrayList<ByteArray>()
        station("DL2BBB", 26) { heard += it }
        val (c, ui) = connected("DL1AAA")
        c.totSeconds = 1; c.voxTimeoutSec = 0; c.platformFx = false; c.btHeadsetMic = true
        c.pttDown()
        assertTrue(c.isTransmitting && BtSco.active)     // headset mic: SCO on PTT
        assertTrue(waitFor(3000) { ui.events.contains("autostop TOT") })
        assertFalse(c.isTransmitting)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertFalse(BtSco.active)                        // released after PTT
        c.btHeadsetMic = false
        assertTrue(ui.events.contains("tx false"))
        assertTrue("on air ~1 s: ${heard.size}", heard.size in 12..60)   // ~50 alone; a loaded machine reads the mic late
        // VOX: speech keeps TX past voxTimeoutSec, a second under the VOX level ends it
        c.totSeconds = 0; c.voxTimeoutSec = 1
        Thread.sleep(1600)   // echo grace
        c.pttDown()
        Thread.sleep(1500); shadowOf(Looper.getMainLooper()).idle()
        assertTrue(c.isTransmitting)
        micAmp = 300
        assertTrue(waitFor(3000) { ui.events.contains("autostop VOX") })
        assertFalse(c.isTransmitting)
    }

    @Test fun phoneCallMutesRxAndEndsTx() {
        val (c, ui) = connected("DL1AAA")
        RadioSession.controller = c
        c.platformFx = false
        c.pttDown()
        assertTrue(c.isTransmitting)
        RadioSession.phoneCallActive = true
        assertFalse(c.isTransmitting)
        assertTrue(ui.events.contains("tx false"))
        c.pttDown()
        assertFalse("no TX during a call", c.isTransmitting)
        // RX arrives and is decoded, but the speaker stays silent
        val b = station("DL2BBB", 26)
        Thread.sleep(1600)
        played.clear()
        talk(b, 800)
        assertTrue(waitFor { ui.rxLevel > 10 })
        assertTrue(played.isNotEmpty() && played.all { it == 0 })
        RadioSession.phoneCallActive = false
        played.clear()
        talk(b, 800)
        assertTrue(waitFor { played.count { it > 3000 } >= 10 })
    }

    @Test fun fmAndDmrShareTheSpeaker() {
        val (_, ui) = connected("DL1AAA")
        val b = station("DL2BBB", 26)
        // DMR pinned: FM talk is not played, DMR PCM is
        RxArbiter.pinned = RxArbiter.Mode.DMR
        played.clear()
        talk(b, 600)
        assertTrue(waitFor { ui.events.contains("talker 26 DL2BBB false") })
        Thread.sleep(300)
        assertTrue(played.isEmpty())
        repeat(25) { AudioOut.pipeline.pushPcm8k(ShortArray(160) { 5000 }) }
        assertTrue(waitFor { played.count { it > 3000 } >= 10 })
        // DMR's hold runs out: FM takes the speaker back
        RxArbiter.pinned = RxArbiter.Mode.NONE; RxArbiter.modeHoldSec = 0
        Thread.sleep(800)
        played.clear()
        talk(b, 600)
        assertTrue(waitFor { played.count { it > 3000 } >= 10 })
        assertEquals(RxArbiter.Mode.FM, RxArbiter.current)
        RxArbiter.modeHoldSec = 60
    }

    @Test fun pttToneIsKeptOffTheAir() {
        val codec = OpusCodec().apply { initDecoder() }
        val peaks = CopyOnWriteArrayList<Int>()
        station("DL2BBB", 26) { f -> peaks += codec.decode(f)!!.maxOf { abs(it.toInt()) } }
        val (c, _) = connected("DL1AAA")
        c.platformFx = false; c.pttMuteMs = 400
        c.pttDown(); assertTrue(waitFor { peaks.size >= 40 }); c.pttUp()   // held until 40 frames are out (a loaded start is slow)
        // the mute window (PTT tone) goes out silent, the voice after it does not
        assertTrue("$peaks", peaks.take(5).all { it < 500 })
        assertTrue(peaks.drop(30).all { it > 3000 })
        // with the PTT tone's frequency given, the tone is notched out while the voice passes
        Thread.sleep(1600); peaks.clear()
        c.pttMuteMs = 0; c.pttToneFreqs = floatArrayOf(1000f); micHz = 1000.0
        c.pttDown(); assertTrue(waitFor { peaks.size >= 15 }); c.pttUp()
        assertTrue("$peaks", peaks.drop(5).take(10).all { it < 2000 })   // 100–300 ms: inside the filter's 600 ms
    }

    @Test fun sstvSentOverTheTgIsReceivedWithLivePictureGalleryAndNotice() {
        // SstvSession is an object: point it at this test's app and an empty gallery.
        SstvSession::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
        SstvSession.items.clear(); SstvSession.init(RuntimeEnvironment.getApplication())
        val (a, _) = connected("DL1AAA"); val (b, _) = connected("DL2BBB")
        a.selectTg(SstvSession.TG); b.selectTg(SstvSession.TG)
        assertTrue(waitFor { refl.clients().all { it.tg == SstvSession.TG } })
        SstvSession.setOnTg(true)              // as UiManager on an SSTV TG
        SstvSession.talker = "DL1AAA"          // as TalkerUpdate on the talker start
        var live = false
        SstvSession.onLive = { if (SstvSession.liveBitmap != null && SstvSession.liveMode == "Robot 36") live = true }
        val m = SstvModes.named("Robot 36")!!
        val rgb = ByteArray(m.width * m.height * 3) { (it % 251).toByte() }
        assertTrue(SstvSession.send(rgb, SstvSession.rgbToBitmap(rgb, m.width, m.height), null, m, "DL1AAA", a.sstvBegin()!!))
        assertTrue(waitFor(60_000) { SstvSession.items.any { it.kind == "rx" } })
        val item = SstvSession.items.first { it.kind == "rx" }
        assertTrue(live)
        assertEquals(listOf("DL1AAA", "Robot 36", false), listOf(item.call, item.mode, item.partial))
        assertTrue(waitFor { SstvSession.imageFile(item).exists() && SstvSession.items.any { it.kind == "tx" } })
        val n = shadowOf(SstvSession.app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("DL1AAA · Robot 36", n.single { it.channelId == "jaytrx_sstv" }.extras.getString(Notification.EXTRA_TEXT))
        SstvSession.onLive = null; SstvSession.setOnTg(false)
    }
}
