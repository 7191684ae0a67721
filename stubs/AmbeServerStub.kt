/*
 * Stand-in for an AMBE server (a DVSI AMBE-3000 chip behind UDP), as AmbeServerVocoder speaks to
 * it: 'a' | length BE16 | type (0 control, 1 channel, 2 speech) | payload. Every request gets one
 * reply of the right type and size, in order. Real AMBE coding needs the chip, so the "codec" is
 * plain: a speech block becomes a frame holding its peak level (0x5A, level BE16), and a frame
 * decodes to a 1 kHz tone of that level (the same scheme as stubs/native/md380vocoder.c).
 */
package de.telsalix.jaytrxpoc.stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread

class AmbeServerStub : AutoCloseable {
    private val sock = DatagramSocket(0, InetAddress.getLoopbackAddress())
    val port: Int get() = sock.localPort
    @Volatile var requests = 0
        private set
    private var bits = 72

    init { thread(isDaemon = true, name = "ambe-stub") { serve() } }

    private fun serve() {
        val buf = ByteArray(2048)
        while (!sock.isClosed) {
            val p = DatagramPacket(buf, buf.size)
            try { sock.receive(p) } catch (_: Exception) { break }
            if (p.length < 4 || buf[0] != 'a'.code.toByte()) continue
            val pl = buf.copyOfRange(4, p.length)
            requests++
            val reply: Pair<Int, ByteArray>? = when (buf[3].toInt()) {
                0 -> when (pl.firstOrNull()?.toInt()) {
                    '0'.code -> 0 to ("0AMBE3000R stand-in".toByteArray() + 0)
                    // Rate: 9 + Index (33 = 2450 mit FEC) oder 10 + 6 Ratenworte
                    9, 10 -> { bits = if (pl[0].toInt() == 9 && pl[1].toInt() == 33 || pl[0].toInt() == 10 && pl[1].toInt() == 1) 72 else 49
                        0 to byteArrayOf(pl[0], 0) }
                    else -> null
                }
                2 -> if (pl.size >= 322) {
                    var peak = 0
                    for (i in 0 until 160) peak = maxOf(peak, Math.abs(((pl[2 + 2 * i].toInt() shl 8) or (pl[3 + 2 * i].toInt() and 0xff)).toShort().toInt()))
                    1 to byteArrayOf(1, bits.toByte()) + frameOf(peak).copyOf((bits + 7) / 8)
                } else null
                1 -> if (pl.size >= 2) {
                    val pcm = pcmOf(pl.copyOfRange(2, pl.size))
                    val out = ByteArray(322); out[1] = 0xA0.toByte()
                    for (i in 0 until 160) { out[2 + 2 * i] = (pcm[i].toInt() shr 8).toByte(); out[3 + 2 * i] = pcm[i].toByte() }
                    2 to out
                } else null
                else -> null
            }
            reply ?: continue
            val (type, body) = reply
            val out = byteArrayOf('a'.code.toByte(), (body.size shr 8).toByte(), body.size.toByte(), type.toByte()) + body
            runCatching { sock.send(DatagramPacket(out, out.size, p.socketAddress)) }
        }
    }

    override fun close() = sock.close()

    companion object {
        /** Frame eines Blocks mit Spitzenpegel [peak]. */
        fun frameOf(peak: Int) = byteArrayOf(0x5A, (peak.coerceAtMost(32767) shr 8).toByte(), peak.toByte(), 0, 0, 0, 0, 0, 0)
        /** Pegel eines Frames (0 ohne Kennung, z. B. der Stille-Frame). */
        fun levelOf(f: ByteArray) = if (f.size >= 3 && f[0] == 0x5A.toByte()) ((f[1].toInt() and 0xff) shl 8) or (f[2].toInt() and 0xff) else 0
        private val SINE8 = intArrayOf(0, 707, 1000, 707, 0, -707, -1000, -707)
        fun pcmOf(f: ByteArray) = levelOf(f).let { l -> ShortArray(160) { (l * SINE8[it % 8] / 1000).toShort() } }
    }
}
