/*
 * Keeps a single APRS-IS TCP session on a daemon thread and moves through the server list after
 * each failure until close() is called. The loop logs in and reports the logresp line through
 * verified, isConnected and onConnected. It passes every other non-comment line to onPacket.
 * sendLine and the helpers built on it write to the same socket from any thread, and state shared
 * between the loop and callers is held in volatile fields.
 */
package de.telsalix.jaytrxpoc.net

import de.telsalix.jaytrxpoc.BuildConfig
import de.telsalix.jaytrxpoc.data.Traffic
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.Writer
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

/**
 * APRS-IS-Client (TCP, Zeilenprotokoll):
 *   - Server der Reihe nach probieren, Login `user CALL pass N vers …`, dann `#filter …`
 *   - `# logresp CALL verified` -> verifiziert, danach [onConnected]
 *   - jede Nicht-Kommentarzeile (TNC2 `SRC>DEST,PATH:BODY`) an [onPacket]
 *   - Server schickt `# keepalive`; Stille länger als [SILENCE_MS] = Verbindung tot
 *   - Abriss -> nächster Server, bis [close]
 */
class AprsIsClient(
    private val servers: List<String>,
    private val port: Int,
    private val login: String,
    private val pass: Int,
    private val log: (String) -> Unit,
) {
    var onPacket: ((String) -> Unit)? = null
    var onConnected: (() -> Unit)? = null

    /** Eingeloggt (logresp erhalten). */
    @Volatile var isConnected = false
        private set
    /** Der Server hat den Passcode angenommen. */
    @Volatile var verified = false
        private set
    @Volatile private var running = false
    @Volatile private var sock: Socket? = null
    @Volatile private var out: Writer? = null
    @Volatile private var idx = 0

    /** Server-Filter (z. B. `r/lat/lon/km`), null = keiner; wirkt sofort, wenn verbunden. */
    @Volatile var filter: String? = null
        set(v) {
            field = v
            // The filter is stored either way. When connected it is sent now, and the loop resends
            // it after every later logresp; null sends an empty filter command.
            if (isConnected) sendLine("#filter ${v ?: ""}")
        }

    /**
     * The loop only ever sets idx modulo the list size, so this names the server being tried or in
     * use.
     */
    fun currentHost(): String = servers[idx % servers.size]

    fun start() {
        // A call while running is ignored.
        if (running) return
        running = true
        thread(isDaemon = true, name = "aprs-is") { loop() }
    }

    fun close() {
        running = false
        isConnected = false; verified = false
        // Closing the socket unblocks readLine in the loop; because running is already false, the
        // error is not logged and the loop ends.
        try { sock?.close() } catch (_: Exception) {}
    }

    private fun loop() {
        while (running) {
            val host = currentHost()
            try {
                log("APRS-IS: verbinde $host:$port …")
                val s = Socket()
                s.connect(InetSocketAddress(host, port), 10_000)
                // readLine throws after SILENCE_MS without any line, keepalives included, which
                // ends this session.
                s.soTimeout = SILENCE_MS
                sock = s
                // Covers close() being called during connect, before sock was set.
                if (!running) { s.close(); break }
                val rd = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.ISO_8859_1))
                out = OutputStreamWriter(s.getOutputStream(), Charsets.ISO_8859_1)
                sendLine("user $login pass $pass vers JaYTrX-App ${BuildConfig.VERSION_NAME}")
                while (running) {
                    val line = rd.readLine() ?: break
                    // Counts received bytes, with 2 added for the line ending that readLine
                    // strips.
                    Traffic.add(Traffic.Src.APRS, line.length + 2)
                    if (line.startsWith("#")) {
                        if (line.startsWith("# logresp")) {
                            // The leading space keeps "unverified" from matching.
                            verified = " verified" in line
                            isConnected = true
                            log("APRS-IS: $line")
                            filter?.let { sendLine("#filter $it") }
                            onConnected?.invoke()
                        }
                        continue
                    }
                    if (line.isNotBlank()) onPacket?.invoke(line)
                }
            } catch (e: Exception) {
                if (running) log("APRS-IS: $host: ${e.message}")
            }
            // Runs after every session, whether it ended cleanly or by an error.
            isConnected = false; verified = false; out = null
            try { sock?.close() } catch (_: Exception) {}
            if (!running) break
            // nächster Server, kurze Pause
            idx = (idx + 1) % servers.size
            // Waits RETRY_MS before the next server; the index wraps, so after the last server the
            // first is tried again.
            try { Thread.sleep(RETRY_MS) } catch (_: InterruptedException) {}
        }
    }

    /** Rohzeile an den Server; false, wenn nicht verbunden oder fehlgeschlagen. */
    fun sendLine(line: String): Boolean {
        // Null between sessions, so sends then return false.
        val w = out ?: return false
        return try {
            // Synchronized on the writer so lines from different threads do not interleave.
            synchronized(w) { w.write(line + "\r\n"); w.flush() }
            Traffic.add(Traffic.Src.APRS, line.length + 2)
            true
        } catch (_: Exception) { false }
    }

    /** Eigenes Paket mit dem Informationsfeld [body] (Position, Status, Nachricht). */
    fun sendBeacon(body: String) = sendLine("$login>$TOCALL,TCPIP*:$body")

    /**
     * APRS message: the addressee is padded to 9 characters, then comes the text and the message
     * number after '{'; "AB1CD" gets four trailing spaces.
     */
    fun sendMessage(to: String, text: String, msgNo: String) =
        sendBeacon(":${to.padEnd(9)}:$text{$msgNo")

    /**
     * Acknowledgement in the same addressee format: "ack" followed by the number being
     * acknowledged.
     */
    fun sendAck(to: String, msgNo: String) = sendBeacon(":${to.padEnd(9)}:ack$msgNo")

    companion object {
        private const val TOCALL = "APZJTX"
        // Socket read timeout in ms.
        private const val SILENCE_MS = 90_000
        private const val RETRY_MS = 3_000L

        /** APRS-IS-Passcode aus dem Basiscall (ohne -SSID). */
        fun passcode(call: String): Int {
            // Hashes the base call without SSID, upper-cased, so "ab1cd-7" and "AB1CD" give the
            // same code.
            val c = call.substringBefore('-').uppercase()
            var hash = 0x73e2
            // Characters are taken in pairs, the first XORed into the high byte and the second
            // into the low byte; "AB1CD" gives the pairs AB and 1C and a lone D.
            for (i in c.indices step 2) {
                hash = hash xor (c[i].code shl 8)
                if (i + 1 < c.length) hash = hash xor c[i + 1].code
            }
            // Only the low 15 bits are kept, so the result lies in 0..32767.
            return hash and 0x7fff
        }
    }
}
