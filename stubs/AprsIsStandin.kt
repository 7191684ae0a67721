// Stand-in for an APRS-IS server (the app's fixed servers reach it through stubs/hosts, port 14580):
// banner, login with passcode check ("# logresp CALL verified|unverified"), "#filter" lines and
// the filter of the login line (r/lat/lon/km range around uncompressed positions), packets of
// verified clients relayed to the other clients whose filter matches (a call's last position
// counts for its other packets) or who are the addressee of a message, and "# keepalive" lines.
package de.telsalix.jaytrxpoc.stubs

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.Writer
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class AprsIsStandin(port: Int = 14580, private val keepaliveMs: Long = 20_000) {
    // The port is fixed: a stand-in of another build on this machine is waited out (up to 60 s).
    private val server = (1..600).firstNotNullOfOrNull {
        runCatching { ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")) }.getOrNull() ?: run { Thread.sleep(100); null }
    } ?: error("port $port stays busy")
    private val clients = CopyOnWriteArrayList<Client>()
    /** Last position heard from each call: other packets of that call are in range there. */
    private val lastPos = ConcurrentHashMap<String, DoubleArray>()

    private inner class Client(val s: Socket) {
        val out: Writer = s.getOutputStream().writer(Charsets.ISO_8859_1)
        var call = ""
        var verified = false
        @Volatile var ranges = emptyList<DoubleArray>()
        fun send(line: String) = try {
            synchronized(out) { out.write(line + "\r\n"); out.flush() }
        } catch (_: Exception) { s.close() }
    }

    private val acceptor = thread(isDaemon = true, name = "aprsis-accept") {
        while (!server.isClosed) {
            val s = try { server.accept() } catch (_: Exception) { break }
            thread(isDaemon = true, name = "aprsis-client") { serve(Client(s)) }
        }
    }

    init {
        thread(isDaemon = true, name = "aprsis-keepalive") {
            while (!server.isClosed) {
                Thread.sleep(keepaliveMs)
                clients.forEach { it.send("# keepalive STANDIN") }
            }
        }
    }

    private fun serve(c: Client) {
        c.send("# STANDIN aprs-is 1.0")
        try {
            val rd = BufferedReader(InputStreamReader(c.s.getInputStream(), Charsets.ISO_8859_1))
            while (true) {
                val line = rd.readLine() ?: break
                when {
                    line.startsWith("user ") && c.call.isEmpty() -> {
                        val w = line.split(' ')
                        c.call = w.getOrElse(1) { "" }.uppercase()
                        val pass = w.getOrElse(w.indexOf("pass") + 1) { "" }.toIntOrNull()
                        c.verified = pass != null && pass == passcode(c.call)
                        val f = w.indexOf("filter")
                        if (f > 0) c.ranges = ranges(w.drop(f + 1))
                        clients.add(c) // before the answer: a close() right after the login reaches this client
                        c.send("# logresp ${c.call} ${if (c.verified) "verified" else "unverified"}, server STANDIN")
                    }
                    line.startsWith("#filter") -> c.ranges = ranges(line.removePrefix("#filter").trim().split(' '))
                    line.startsWith("#") || c.call.isEmpty() -> {}
                    c.verified && '>' in line && ':' in line -> relay(c, line)
                }
            }
        } catch (_: Exception) {}
        clients.remove(c)
        c.s.close()
    }

    private fun relay(from: Client, line: String) {
        val head = line.substringBefore(':')
        val body = line.substringAfter(':')
        val out = "$head,qAC,STANDIN:$body"
        val to = if (body.startsWith(':') && body.length > 10) body.substring(1, 10).trim().uppercase() else null
        val pos = position(body)?.also { lastPos[head.substringBefore('>')] = it } ?: lastPos[head.substringBefore('>')]
        for (c in clients) {
            if (c === from) continue
            if (c.call == to || (pos != null && c.ranges.any { distKm(it[0], it[1], pos[0], pos[1]) <= it[2] }))
                c.send(out)
        }
    }

    /** Returns once the port is free again. */
    fun close() { server.close(); acceptor.join(); clients.forEach { it.s.close() } }

    companion object {
        private val POS = Regex("""(\d{2})(\d{2}\.\d+)([NS]).(\d{3})(\d{2}\.\d+)([EW])""")

        /** Range filter terms "r/lat/lon/km"; other terms are ignored. */
        fun ranges(terms: List<String>) = terms.filter { it.startsWith("r/") }.mapNotNull { t ->
            t.split('/').drop(1).mapNotNull { it.toDoubleOrNull() }.takeIf { it.size == 3 }?.toDoubleArray()
        }

        /** Latitude and longitude of an uncompressed position report, else null. */
        fun position(body: String): DoubleArray? {
            if (body.isEmpty() || body[0] !in "!=/@") return null
            val m = POS.find(body) ?: return null
            val g = m.groupValues
            val lat = (g[1].toDouble() + g[2].toDouble() / 60) * if (g[3] == "S") -1 else 1
            val lon = (g[4].toDouble() + g[5].toDouble() / 60) * if (g[6] == "W") -1 else 1
            return doubleArrayOf(lat, lon)
        }

        fun distKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val a = sin(Math.toRadians(lat2 - lat1) / 2).let { it * it } +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lon2 - lon1) / 2).let { it * it }
            return 2 * 6371.0 * asin(sqrt(a))
        }

        /** The APRS-IS passcode of a call (the SSID does not count). */
        fun passcode(call: String): Int {
            val c = call.substringBefore('-').uppercase()
            var h = 0x73e2
            c.forEachIndexed { i, ch -> h = h xor (if (i % 2 == 0) ch.code shl 8 else ch.code) }
            return h and 0x7fff
        }

        @JvmStatic fun main(args: Array<String>) {
            AprsIsStandin(args.getOrNull(0)?.toInt() ?: 14580)
            println("APRS-IS stand-in on 127.0.0.1:${args.getOrNull(0) ?: 14580}")
            Thread.currentThread().join()
        }
    }
}
