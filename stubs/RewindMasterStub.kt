/*
 * Stand-in for a BrandMeister master speaking Rewind ("Simple External Application"), as
 * RewindClient speaks to it over UDP: header "REWIND01" | type LE16 | flags LE16 | seq LE32 |
 * length LE16. First KEEP_ALIVE → CHALLENGE; AUTHENTICATION (SHA-256 of challenge and password)
 * → KEEP_ALIVE, or CLOSE on a wrong password; CONFIGURATION and SUBSCRIPTION are echoed. Voice
 * (LC header 0x0911, frames 0x0920, terminator 0x0912) is relayed to the sessions subscribed to
 * the group or to the private target, led by a SUPER_HEADER; a text SMS (0x0A10) goes to the
 * target's sessions and the sender gets a status (0x0A11, 0 = delivered). Several sessions may
 * come from one host. kick() sends CLOSE to every session.
 */
package de.telsalix.jaytrxpoc.stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.random.Random

class RewindMasterStub(private val password: String) : AutoCloseable {
    class Session(val id: Int, val challenge: ByteArray) {
        @Volatile var authed = false
        val groups: MutableSet<Int> = ConcurrentHashMap.newKeySet()
        @Volatile var privateId = 0
        /** Ziele des laufenden Durchgangs, den diese Sitzung sendet. */
        var targets: List<SocketAddress> = emptyList()
    }

    private val sock = DatagramSocket(0, InetAddress.getLoopbackAddress())
    val port: Int get() = sock.localPort
    val sessions = ConcurrentHashMap<SocketAddress, Session>()
    private var seq = 0

    init { thread(isDaemon = true, name = "rewind-stub") { serve() } }

    private fun serve() {
        val buf = ByteArray(2048)
        while (!sock.isClosed) {
            val p = DatagramPacket(buf, buf.size)
            try { sock.receive(p) } catch (_: Exception) { break }
            if (p.length < 18 || String(buf, 0, 8, Charsets.US_ASCII) != "REWIND01") continue
            val type = le(buf, 8, 2)
            val pl = buf.copyOfRange(18, 18 + minOf(le(buf, 16, 2), p.length - 18))
            val a = p.socketAddress
            val s = sessions[a]
            when {
                type == 0 && (s == null || !s.authed) -> if (pl.size >= 4) {
                    val ns = Session(le(pl, 0, 4), Random.nextBytes(8)); sessions[a] = ns
                    send(a, 2, ns.challenge)
                }
                s == null -> {}
                type == 3 -> {
                    if (MessageDigest.getInstance("SHA-256").digest(s.challenge + password.toByteArray()).contentEquals(pl)) {
                        s.authed = true; send(a, 0, ByteArray(0))
                    } else { sessions.remove(a); send(a, 1, ByteArray(0)) }
                }
                !s.authed -> {}
                type == 0 -> send(a, 0, ByteArray(0))
                type == 1 -> sessions.remove(a)
                type == 0x0900 -> send(a, type, pl)
                type == 0x0901 && pl.size >= 8 -> {
                    if (le(pl, 0, 4) == 7) s.groups.add(le(pl, 4, 4)) else s.privateId = le(pl, 4, 4)
                    send(a, type, pl)
                }
                type == 0x0911 && pl.size >= 9 -> {
                    val group = pl[0].toInt() == 0
                    val dst = be24(pl, 3); val src = be24(pl, 6)
                    s.targets = sessions.filter { (k, o) -> k != a && o.authed && if (group) dst in o.groups else o.privateId == dst }.keys.toList()
                    val call = src.toString().toByteArray().copyOf(10)
                    val sh = le32(if (group) 7 else 5) + le32(src) + le32(dst) + call + ByteArray(10)
                    for (t in s.targets) { send(t, 0x0928, sh); send(t, type, pl) }
                }
                type == 0x0920 || type == 0x0912 -> for (t in s.targets) send(t, type, pl)
                type == 0x0A10 && pl.size >= 16 -> {
                    val dst = le(pl, 8, 4)
                    val to = sessions.filter { (k, o) -> k != a && o.authed && (o.privateId == dst || o.id == dst) }.keys
                    for (t in to) send(t, type, pl)
                    send(a, 0x0A11, byteArrayOf(if (to.isEmpty()) 1 else 0))
                }
            }
        }
    }

    /** Der Master beendet alle Sitzungen (CLOSE). */
    fun kick() { for (a in sessions.keys) send(a, 1, ByteArray(0)); sessions.clear() }

    @Synchronized private fun send(a: SocketAddress, type: Int, pl: ByteArray) {
        val b = "REWIND01".toByteArray() + byteArrayOf(type.toByte(), (type shr 8).toByte(), 0, 0) + le32(seq++) +
            byteArrayOf(pl.size.toByte(), (pl.size shr 8).toByte()) + pl
        runCatching { sock.send(DatagramPacket(b, b.size, a)) }
    }
    private fun le(b: ByteArray, o: Int, n: Int) = (0 until n).fold(0) { v, i -> v or ((b[o + i].toInt() and 0xff) shl (8 * i)) }
    private fun le32(x: Int) = byteArrayOf(x.toByte(), (x shr 8).toByte(), (x shr 16).toByte(), (x shr 24).toByte())
    private fun be24(b: ByteArray, o: Int) = ((b[o].toInt() and 0xff) shl 16) or ((b[o + 1].toInt() and 0xff) shl 8) or (b[o + 2].toInt() and 0xff)
    override fun close() = sock.close()
}
