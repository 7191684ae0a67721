/*
 * Stand-in for the FM reflector network server that net/ReflectorClient.kt talks to (TCP + UDP on one
 * 127.0.0.1 port). Written from the client's frames: TCP [u32 len = 2 + payload][u16 type][payload],
 * login 5 → 10 challenge → 11 [call][HMAC-SHA1(key, challenge)] → 12 OK (or 13 refused) → 100 server
 * info [u16][u16 clientId]; TCP ping (1) every 5 s; 106 select TG, 107 monitor TGs, 109 QSY, 111 node
 * info. UDP [u16 type][u16 clientId][u16 seq]…: 1 heartbeat (learns the client's address), 101 audio
 * (first sender on a TG becomes its talker: 104 goes to every client that selects or monitors the TG,
 * the datagram to the other clients that select it, with a sequence number of each receiver's own), 102 end of
 * TX or 1 s silence → 105.
 * Private call: "privateCallTo" in the node info; the server answers with 13 "PRIVCALL <event> <peer>":
 * ringing/invite to caller/callee, to/from once both name each other, end or canceled when one clears it,
 * offline when the callee is not logged in.
 *
 * Start (README "Stand-ins"): after mvn -B -o test-compile,
 *   java -cp target/test-classes:<kotlin-stdlib-2.1.0.jar> de.telsalix.jaytrxpoc.stubs.FmReflectorKt 5300 CALL=key …
 */
package de.telsalix.jaytrxpoc.stubs

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

/** [keys]: callsign → auth key; other calls are refused. */
class FmReflector(private val keys: Map<String, String>, port: Int = 0) : AutoCloseable {
    private val lo = InetAddress.getLoopbackAddress()
    private val server = ServerSocket(port, 50, lo)
    val port: Int = server.localPort
    private val udp = DatagramSocket(InetSocketAddress(lo, this.port))
    @Volatile private var running = true
    private val clients = mutableListOf<Client>()
    private var nextId = 1

    private class Talker(val c: Client, var lastAt: Long)
    private val talkers = HashMap<Int, Talker>()        // TG → talker

    inner class Client(val sock: Socket) {
        val id = synchronized(clients) { nextId++ }
        var call = ""
        @Volatile var tg = 0
        @Volatile var monitor = setOf<Int>()
        @Volatile var udpAddr: SocketAddress? = null
        @Volatile var nodeInfo = ""
        @Volatile var privCallTo = ""
        var seq = 0                                   // Sequenz der an diesen Client weitergegebenen Audio-Datagramme (nur refl-udp)
        private val out = DataOutputStream(sock.getOutputStream())
        fun send(type: Int, payload: ByteArray = ByteArray(0)) = synchronized(out) {
            try { out.writeInt(2 + payload.size); out.writeShort(type); out.write(payload); out.flush() } catch (_: Exception) {}
        }
    }

    /** Clients logged in now, for a look from outside (tests, log). */
    fun clients(): List<Client> = synchronized(clients) { clients.toList() }

    init {
        thread(isDaemon = true, name = "refl-accept") {
            while (running) { val s = try { server.accept() } catch (_: Exception) { break }; thread(isDaemon = true) { serve(s) } }
        }
        thread(isDaemon = true, name = "refl-udp") { udpLoop() }
        thread(isDaemon = true, name = "refl-ping") {
            var lastPing = 0L
            while (running) {
                try { Thread.sleep(200) } catch (_: InterruptedException) { break }
                val now = System.currentTimeMillis()
                // Kein Ton seit 1 s: Sprecher beenden
                synchronized(talkers) { talkers.entries.filter { now - it.value.lastAt > 1000 }.map { it.key } }.forEach { endTalker(it, null) }
                if (now - lastPing >= 5000) { lastPing = now; clients().forEach { it.send(1) } }
            }
        }
    }

    private fun serve(s: Socket) {
        val c = Client(s)
        val inp = DataInputStream(s.getInputStream())
        fun read(): Pair<Int, ByteBuffer> {
            val len = inp.readInt(); val type = inp.readUnsignedShort()
            val b = ByteArray(len - 2); inp.readFully(b); return type to ByteBuffer.wrap(b)
        }
        try {
            if (read().first != 5) return
            val challenge = ByteArray(20).also { SecureRandom().nextBytes(it) }
            c.send(10, ByteBuffer.allocate(22).putShort(20).put(challenge).array())
            val (t, r) = read()
            if (t != 11) return
            c.call = String(ByteArray(r.short.toInt()).also { r.get(it) }, Charsets.UTF_8)
            val hmac = ByteArray(r.short.toInt()).also { r.get(it) }
            val key = keys[c.call]
            val ok = key != null && MessageDigest.isEqual(hmac,
                Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA1")) }.doFinal(challenge))
            if (!ok) { c.send(13, text("Access denied")); return }
            c.send(12)
            c.send(100, ByteBuffer.allocate(4).putShort(2).putShort(c.id.toShort()).array())
            synchronized(clients) { clients.add(c) }
            while (running) {
                val (type, p) = read()
                when (type) {
                    106 -> { val tg = p.int; if (tg != c.tg) leaveTalk(c); c.tg = tg }
                    107 -> c.monitor = (0 until p.short.toInt()).map { p.int }.toSet()
                    109 -> qsy(c, p.int)
                    111 -> {
                        c.nodeInfo = String(ByteArray(p.short.toInt() and 0xFFFF).also { p.get(it) }, Charsets.UTF_8)
                        privCall(c, Regex("\"privateCallTo\"\\s*:\\s*\"([^\"]*)\"").find(c.nodeInfo)?.groupValues?.get(1) ?: "")
                    }
                }
            }
        } catch (_: Exception) {
        } finally {
            synchronized(clients) { clients.remove(c) }
            leaveTalk(c)
            try { s.close() } catch (_: Exception) {}
        }
    }

    private fun privCall(c: Client, to: String) {
        val old = c.privCallTo; c.privCallTo = to
        if (to == old) return
        fun say(x: Client, s: String) = x.send(13, text("PRIVCALL $s"))
        if (old.isNotEmpty()) clients().firstOrNull { it.call == old }?.let { p ->
            if (p.privCallTo == c.call) { p.privCallTo = ""; say(p, "end ${c.call}") } else say(p, "canceled ${c.call}")
        }
        if (to.isEmpty()) return
        val p = clients().firstOrNull { it.call == to } ?: return say(c, "offline $to")
        if (p.privCallTo == c.call) { say(p, "to ${c.call}"); say(c, "from ${p.call}") }
        else { say(c, "ringing ${p.call}"); say(p, "invite ${c.call}") }
    }

    private fun text(s: String): ByteArray { val b = s.toByteArray(Charsets.UTF_8); return ByteBuffer.allocate(2 + b.size).putShort(b.size.toShort()).put(b).array() }

    /** QSY: alle Clients auf dem TG des Anfragenden erhalten den neuen TG (0 = ein freier, zufälliger). */
    private fun qsy(from: Client, want: Int) {
        val tg = if (want > 0) want else (90000..99999).random()
        val cur = from.tg
        clients().filter { it.tg == cur && cur != 0 }.forEach { it.send(109, ByteBuffer.allocate(4).putInt(tg).array()) }
    }

    private fun leaveTalk(c: Client) {
        synchronized(talkers) { talkers.entries.filter { it.value.c === c }.map { it.key } }.forEach { endTalker(it, c) }
    }

    private fun talkerFrame(tg: Int, call: String): ByteArray {
        val b = call.toByteArray(Charsets.UTF_8)
        return ByteBuffer.allocate(6 + b.size).putInt(tg).putShort(b.size.toShort()).put(b).array()
    }

    private fun toTg(tg: Int, type: Int, payload: ByteArray) =
        clients().filter { it.tg == tg || tg in it.monitor }.forEach { it.send(type, payload) }

    /** Sprecher auf [tg] beenden (nur wenn es [only] ist, falls angegeben) und 105 senden. */
    private fun endTalker(tg: Int, only: Client?) {
        val t = synchronized(talkers) {
            val t = talkers[tg] ?: return
            if (only != null && t.c !== only) return
            talkers.remove(tg)
        } ?: return
        toTg(tg, 105, talkerFrame(tg, t.c.call))
    }

    private fun udpLoop() {
        val buf = ByteArray(2048)
        while (running) {
            val pkt = DatagramPacket(buf, buf.size)
            try { udp.receive(pkt) } catch (_: Exception) { if (!running) break; continue }
            if (pkt.length < 6) continue
            val bb = ByteBuffer.wrap(buf, 0, pkt.length)
            val type = bb.short.toInt() and 0xFFFF
            val id = bb.short.toInt() and 0xFFFF
            val c = clients().firstOrNull { it.id == id } ?: continue
            c.udpAddr = pkt.socketAddress
            val tg = c.tg
            when (type) {
                101 -> {
                    if (tg == 0) continue
                    val start = synchronized(talkers) {
                        val t = talkers[tg]
                        when {
                            t == null -> { talkers[tg] = Talker(c, System.currentTimeMillis()); true }
                            t.c === c -> { t.lastAt = System.currentTimeMillis(); false }
                            else -> null     // TG belegt: verwerfen
                        }
                    } ?: continue
                    if (start) toTg(tg, 104, talkerFrame(tg, c.call))
                    val data = buf.copyOf(pkt.length)
                    clients().filter { it !== c && it.tg == tg }.forEach { o ->
                        o.udpAddr?.let { a -> try { ByteBuffer.wrap(data).putShort(4, (o.seq++).toShort()); udp.send(DatagramPacket(data, data.size, a)) } catch (_: Exception) {} }
                    }
                }
                102 -> endTalker(tg, c)
            }
        }
    }

    override fun close() {
        running = false
        try { server.close() } catch (_: Exception) {}
        try { udp.close() } catch (_: Exception) {}
        clients().forEach { try { it.sock.close() } catch (_: Exception) {} }
    }
}

/** args: port, then CALL=key pairs (default: 5300, TEST=secret). */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 5300
    val keys = args.drop(1).mapNotNull { a -> a.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] } }.toMap()
    val r = FmReflector(keys.ifEmpty { mapOf("TEST" to "secret") }, port)
    println("FM reflector stand-in on 127.0.0.1:${r.port} (TCP+UDP)")
    Thread.currentThread().join()
}
