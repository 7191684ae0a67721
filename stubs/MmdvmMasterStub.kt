/*
 * Stand-in for an MMDVM/Homebrew DMR master (BrandMeister, DMR+, FreeDMR style), as MmdvmClient
 * speaks to it over UDP: RPTL → RPTACK+salt, RPTK (SHA-256 of salt and password) → RPTACK or
 * MSTNAK, RPTC → RPTACK, RPTO (options) → RPTACK, RPTPING → MSTPONG, RPTCL ends a peer. DMRD
 * frames are relayed: group calls to every other peer, private calls to the peer whose ID (or
 * hotspot ID) is the target. A private call to 4001–4999 links the caller to that DMR+
 * reflector, as does StartRef in its options. kick() sends MSTCL to every peer.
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

class MmdvmMasterStub(private val password: String, port: Int = 0) : AutoCloseable {
    class Peer(val id: Int, val salt: ByteArray) {
        @Volatile var online = false
        @Volatile var options = ""
        @Volatile var ref = 0
    }

    private val sock = DatagramSocket(port, InetAddress.getLoopbackAddress())
    val port: Int get() = sock.localPort
    val peers = ConcurrentHashMap<SocketAddress, Peer>()
    /** Zahl der Anmeldungen (RPTL) seit dem Start. */
    @Volatile var logins = 0
        private set

    init { thread(isDaemon = true, name = "mmdvm-stub") { serve() } }

    private fun serve() {
        val buf = ByteArray(2048)
        while (!sock.isClosed) {
            val p = DatagramPacket(buf, buf.size)
            try { sock.receive(p) } catch (_: Exception) { break }
            val b = buf.copyOf(p.length)
            val a = p.socketAddress
            val cmd = String(b, 0, minOf(b.size, 7), Charsets.US_ASCII)
            val peer = peers[a]
            when {
                cmd.startsWith("RPTL") && b.size >= 8 -> {
                    logins++
                    val np = Peer(be32(b, 4), Random.nextBytes(4)); peers[a] = np
                    send(a, "RPTACK".toByteArray() + np.salt)
                }
                peer == null -> {}
                cmd.startsWith("RPTK") && b.size >= 40 -> {
                    val h = MessageDigest.getInstance("SHA-256").digest(peer.salt + password.toByteArray(Charsets.US_ASCII))
                    if (h.contentEquals(b.copyOfRange(8, 40))) send(a, "RPTACK".toByteArray() + b.copyOfRange(4, 8))
                    else { peers.remove(a); send(a, "MSTNAK".toByteArray() + b.copyOfRange(4, 8)) }
                }
                cmd.startsWith("RPTC") && !cmd.startsWith("RPTCL") -> { peer.online = true; send(a, "RPTACK".toByteArray() + b.copyOfRange(4, 8)) }
                cmd.startsWith("RPTO") -> {
                    peer.options = String(b, 8, b.size - 8, Charsets.US_ASCII)
                    Regex("StartRef=(\\d+)").find(peer.options)?.let { peer.ref = it.groupValues[1].toInt() }
                    send(a, "RPTACK".toByteArray() + b.copyOfRange(4, 8))
                }
                cmd.startsWith("RPTPING") -> send(a, "MSTPONG".toByteArray() + b.copyOfRange(7, minOf(b.size, 11)))
                cmd.startsWith("RPTCL") -> peers.remove(a)
                cmd.startsWith("DMRD") && b.size >= 53 && peer.online -> relay(a, b)
            }
        }
    }

    private fun relay(from: SocketAddress, b: ByteArray) {
        val dst = be24(b, 8)
        val group = (b[15].toInt() and 0x40) == 0
        if (!group && dst in 4001..4999) peers[from]?.ref = dst
        for ((a, p) in peers) {
            if (a == from || !p.online) continue
            if (group || p.id == dst || p.id / 100 == dst) send(a, b)
        }
    }

    /** Der Master beendet alle Verbindungen (MSTCL). */
    fun kick() { for (a in peers.keys) send(a, "MSTCL".toByteArray()); peers.clear() }

    private fun send(a: SocketAddress, b: ByteArray) { runCatching { sock.send(DatagramPacket(b, b.size, a)) } }
    private fun be24(b: ByteArray, o: Int) = ((b[o].toInt() and 0xff) shl 16) or ((b[o + 1].toInt() and 0xff) shl 8) or (b[o + 2].toInt() and 0xff)
    private fun be32(b: ByteArray, o: Int) = ((b[o].toInt() and 0xff) shl 24) or be24(b, o + 1)
    override fun close() = sock.close()
}
