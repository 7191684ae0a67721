package de.telsalix.jaytrxpoc.audio

import de.telsalix.jaytrxpoc.Speaker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/** The rules the FM jobs rest on: Opus concealment, the jitter buffer, AGC, the output holders. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Speaker::class])
class AudioRulesTest {
    private fun tone(k: Int, amp: Int = 10000) = ShortArray(320) { (amp * sin(2 * PI * 440 * (k * 320 + it) / 16000)).toInt().toShort() }
    private fun peak(p: ShortArray?) = p!!.maxOf { abs(it.toInt()) }
    private fun frames(n: Int) = OpusCodec().run { initEncoder(24000); List(n) { encode(tone(it))!! } }

    @Test fun opusDecodesConcealsAndRebuildsLostFrames() {
        val f = frames(20)
        val c = OpusCodec()
        assertNull(c.decode(f[0]))                     // no decoder yet
        c.initDecoder()
        for (i in 0 until 10) c.decode(f[i])
        assertTrue(peak(c.decode(f[10])) > 7000)
        // frame 11 lost: PLC fills with 320 samples, FEC from frame 12 rebuilds it
        assertEquals(320, c.decodePlc()!!.size)
        assertTrue(peak(c.decodeFec(f[12])) > 3000)
        // usable again after release (AudioOut stops and starts the pipeline)
        c.release(); c.initDecoder()
        assertTrue(f.drop(13).map { peak(c.decode(it)) }.last() > 7000)
    }

    @Test fun agcLowersFastRaisesSlowlyAndLeavesNoiseAlone() {
        val agc = Agc()
        val loud = { ShortArray(320) { if (it % 2 == 0) 30000 else -30000 } }
        assertEquals(30000, peak(loud().also { agc.process(it) }))     // off: untouched
        agc.setEnabled(true)
        agc.process(loud())
        assertTrue(peak(loud().also { agc.process(it) }) <= 16000)      // one block later at target
        agc.onTalkerStart()                                             // neutral again
        val quiet = { ShortArray(160) { if (it % 2 == 0) 2000 else -2000 } }   // 8 kHz blocks work too
        assertTrue(peak(quiet().also { agc.process(it) }) in 2001..2100) // slowly up
        repeat(200) { agc.process(quiet()) }
        assertTrue(peak(quiet().also { agc.process(it) }) in 15000..16000) // up to target, not over
        agc.onTalkerStart()
        val noise = ShortArray(320) { if (it % 2 == 0) 300 else -300 }
        repeat(50) { agc.process(noise) }
        assertEquals(300, peak(noise))                                  // gate: no pumping on noise
    }

    @Test fun jitterBufferPrimesConcealsGapsAndDropsDuplicates() {
        RxArbiter.clearHold(); RxArbiter.pinned = RxArbiter.Mode.NONE
        val played = CopyOnWriteArrayList<Int>().also { Speaker.played = it }
        val f = frames(40)
        val rx = RxPipeline().apply { start() }
        rx.pushOpus(f[0], 0); rx.pushOpus(f[1], 1)
        Thread.sleep(150)
        assertEquals(0, played.size)                   // primes until 3 frames wait
        for (s in listOf(2, 3, 4, 5, 6, 9, 9, 30)) rx.pushOpus(f[s], s)
        Thread.sleep(500)
        // 0..6 = 7, gap 7–8 = PLC + FEC before 9, duplicate 9 dropped, gap of 20 played without filling
        assertEquals(7 + 3 + 1, played.size)
        rx.stop()
    }

    @Test fun stopAndStartAtOnceLeaveOnePlaybackLoop() {
        fun loops() = Thread.getAllStackTraces().keys.count { it.name == "rx-loop" && it.isAlive }
        val before = loops()
        val rx = RxPipeline().apply { start() }
        rx.stop(); rx.start()
        Thread.sleep(500)
        assertEquals(before + 1, loops())
        rx.stop()
    }

    @Test fun audioOutRunsWhileAnyHolderHoldsIt() {
        val played = CopyOnWriteArrayList<Int>().also { Speaker.played = it }
        // more frames than the (shared, maybe grown) jitter buffer primes with
        val side = { repeat(25) { AudioOut.pipeline.pushSideTone(ShortArray(320) { 4000 }) }; Thread.sleep(300) }
        AudioOut.acquire("fm"); AudioOut.acquire("dmr"); AudioOut.acquire("fm")
        AudioOut.release("fm"); AudioOut.release("fm")
        side()
        assertEquals(25, played.size)                  // dmr still holds it
        AudioOut.release("dmr"); Thread.sleep(300)
        side()
        assertEquals(25, played.size)                  // stopped with the last holder
    }
}
