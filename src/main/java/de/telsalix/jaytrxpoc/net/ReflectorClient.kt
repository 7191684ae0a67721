/*
 * Connects to a reflector server over TCP, logs in with an HMAC-SHA1 challenge-response, then
 * exchanges control frames over TCP and audio and heartbeats over UDP. connect() blocks until the
 * login finishes, and only then starts three daemon threads: the TCP loop passes incoming frames
 * to the listener, the UDP loop passes audio payloads on, and the heartbeat loop pings both
 * channels. Every outgoing TCP frame is queued on one executor thread, so frames leave in the
 * order they were queued. The threads share the volatile flags running, authenticated and
 * transmitting; clearing running, in disconnect() or after a broken connection, ends all loops.
 */
package de.telsalix.jaytrxpoc.net

import android.util.Log
import de.telsalix.jaytrxpoc.data.Traffic
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

/**
 *  TCP Frame: [4B len(BE)][2B typ(BE)][payload], len = 2+len(payload)
 *  UDP: [2B type(BE)][2B clientId(BE)][2B seq(BE)] + Payload
 */
class ReflectorClient(
    private val host: String,
    private val tcpPort: Int,
    private val udpPort: Int,
    private val callsign: String,
    private val authKey: String,
    private val listener: ReflectorListener
) {
    private val TAG = "REFLECTOR"

    /** Ein einzelner Sende-Thread für alle TCP-Frames (Reihenfolge bleibt erhalten). */
    private val sender = Executors.newSingleThreadExecutor {
        // Daemon thread, so a pending send does not keep the process alive.
        Thread(it, "refl-tx").apply { isDaemon = true }
    }

    private var tcp: Socket? = null
    private var tcpIn: DataInputStream? = null
    private var tcpOut: DataOutputStream? = null
    private var udp: DatagramSocket? = null
    /**
     * Set only in connect(); calling udpTarget() before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var udpAddr: InetSocketAddress

    /**
     * Stays 0 until SERVER_INFO is parsed; udpHeartbeat sends nothing while it is 0.
     */
    @Volatile var clientId = 0
        private set
    @Volatile var authenticated = false
        private set
    @Volatile private var running = false
    /**
     * Changed only through setTx(); while true, udpLoop drops received audio and selectTg refuses
     * TGs of 1 or more.
     */
    @Volatile var transmitting = false
        private set
    /**
     * 16-bit sequence counter shared by heartbeats and any caller of nextSeq(); only nextSeq()
     * touches it, under the object lock.
     */
    private var seq = 0
    // Zuletzt per SELECT_TG gewählte TG
    var currentTg = 0
        private set
    // EOF-Flag: recvExact meldet einen echten Socket-Abriss
    @Volatile private var tcpEof = false
    // Login wurde vom Reflektor mit einer Sperrmeldung abgelehnt
    @Volatile private var wasBlocked = false

    // ── Verbinden + Auth ──────────────────────────────────────────────────────
    fun connect(): Boolean {
        // Blocking call: returns true only after login succeeded and the three loops were started;
        // every failure path logs and returns false.
        return try {
            log("🔌 Verbinde zu $host:$tcpPort ...")
            // The return inside this catch leaves connect() itself, not just the inner expression.
            val resolved = try {
                InetAddress.getAllByName(host)
            } catch (e: Exception) {
                log("❌ Name nicht auflösbar ($host): ${e.message}", "err")
                return false
            }
            log("↳ ${resolved.size} Adr.: ${resolved.joinToString { it.hostAddress ?: "?" }}")
            var lastErr: String? = null
            var chosen: java.net.Socket? = null
            var usedAddr: InetAddress? = null
            // Adressen der Reihe nach probieren, die erste erreichbare gewinnt
            for (addr in resolved) {
                try {
                    val s = java.net.Socket()
                    // Each address gets up to 8 s, so two unreachable addresses can delay the
                    // result by about 16 s before a third is tried.
                    s.connect(InetSocketAddress(addr, tcpPort), 8000)
                    chosen = s; usedAddr = addr
                    log("↳ verbunden über ${addr.hostAddress}")
                    break
                } catch (e: Exception) { lastErr = "${addr.hostAddress}: ${e.message}"
                    log("↳ ${addr.hostAddress} n.erreichbar: ${e.message}", "warn") }
            }
            if (chosen == null || usedAddr == null) {
                log("❌ Verbindungsfehler: ${lastErr ?: "keine Adresse erreichbar"}", "err")
                return false
            }
            // Lese-Timeout 5 s
            chosen.soTimeout = 5_000
            tcp = chosen
            tcpIn = DataInputStream(chosen.getInputStream())
            tcpOut = DataOutputStream(chosen.getOutputStream())
            // Unconnected socket on an ephemeral local port, so udpLoop receives datagrams from
            // any sender.
            udp = DatagramSocket()
            // UDP-Ziel auf die tatsächlich benutzte TCP-Adresse setzen
            udpAddr = InetSocketAddress(usedAddr, udpPort)

            running = true
            // wasBlocked only picks the log text; either way the connection is torn down.
            if (!auth(callsign, authKey)) {
                if (!wasBlocked) {
                    log("❌ Auth fehlgeschlagen", "err")
                } else {
                    log("Login gesperrt (kein Reconnect-Fehler)", "info")
                }
                disconnect()
                return false
            }

            // Started only after auth, because auth reads tcpIn directly and a running tcpLoop
            // would compete for the same frames.
            thread(isDaemon = true, name = "tcp-loop") { tcpLoop() }
            thread(isDaemon = true, name = "udp-loop") { udpLoop() }
            thread(isDaemon = true, name = "hb-loop")  { heartbeatLoop() }
            true
        } catch (e: Exception) {
            log("❌ Verbindungsfehler: ${e.message}", "err"); false
        }
    }

    // ── TCP Frame senden: [4B len][2B typ][payload] ───────────────────────────
    // Asynchron über die zentrale sender-Queue, damit sich Frames nicht überholen.
    private fun sendTcp(typ: Int, data: ByteArray = ByteArray(0)) {
        val out = tcpOut ?: return
        // len covers the 2-byte type plus payload; an empty PING (type 1) gives len 2 and a 6-byte
        // frame 00 00 00 02 00 01.
        val len = 2 + data.size
        val frame = ByteBuffer.allocate(4 + len).order(ByteOrder.BIG_ENDIAN)
            .putInt(len).putShort(typ.toShort()).put(data).array()
        // The frame is built on the caller's thread and written on refl-tx; write errors are only
        // logged. The outer catch covers execute() being rejected once disconnect() has shut the
        // executor down.
        try { sender.execute { try { synchronized(out) { out.write(frame); out.flush() } }
                               catch (e: Exception) { Log.w(TAG, "sendTcp write typ=$typ fehlgeschlagen: ${e.message}") } } }
        catch (_: Exception) { /* disconnect gerade */ }
    }

    // ── Exakt N Bytes lesen ───────────────────────────────────────────────────
    private fun recvExact(n: Int): ByteArray? {
        // read() may return fewer bytes than asked, so it loops until n bytes have arrived. A
        // timeout returns null with tcpEof untouched, while any other exception or end of stream
        // sets tcpEof so tcpLoop can tell a dead socket from silence.
        val inp = tcpIn ?: return null
        val buf = ByteArray(n); var got = 0
        while (got < n) {
            val r = try {
                inp.read(buf, got, n - got)
            } catch (_: SocketTimeoutException) { return null }
              catch (_: Exception) { tcpEof = true; return null }
            if (r < 0) { tcpEof = true; return null }   // Server hat Socket geschlossen (Kick/Abriss)
            got += r
        }
        return buf
    }

    // ── TCP Frame empfangen → Pair(typ, payload) ─────────────────────────────
    private fun recvTcp(): Pair<Int, ByteArray>? {
        // Header is 6 bytes: 4-byte length, then 2-byte type.
        val h = recvExact(6) ?: return null
        val bb = ByteBuffer.wrap(h).order(ByteOrder.BIG_ENDIAN)
        val flen = bb.int
        // Masked to read the type as unsigned 0..65535.
        val typ  = bb.short.toInt() and 0xFFFF
        // Plausibilitätsprüfung: korrupte Framegröße → Return null statt OOM-Crash
        if (flen < 2 || flen > 65536) {
            log("TCP: korrupte Framegröße ($flen)", "warn")
            return null
        }
        // Payload is flen minus the 2 type bytes, e.g. flen 6 gives 4 payload bytes; flen 2 gives
        // an empty payload without reading.
        val payload = if (flen > 2) recvExact(flen - 2) ?: return null else ByteArray(0)
        return Pair(typ, payload)
    }

    // ── Authentifizierung ─────────────────────────────────────────────────────
    private fun auth(call: String, key: String): Boolean {
        // Reset so that a ban from an earlier attempt does not change this attempt's log.
        wasBlocked = false
        return try {
            log("📡 Auth mit $call ...")
            // sendTcp only queues the frame; the recvTcp below then waits for the reply, giving up
            // after the 5 s read timeout.
            sendTcp(5, ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN)
                .putShort(2).putShort(0).array())

            // AUTH_CHALLENGE erwartet
            val (t1, c1) = recvTcp() ?: return false
            if (t1 != 10) { log("❌ Kein Challenge (typ=$t1)", "err"); return false }
            // The challenge body is [2B length][bytes], e.g. 00 10 followed by 16 bytes gives len
            // 16; a shorter body throws, and the outer catch returns false.
            val len = ((c1[0].toInt() and 0xFF) shl 8) or (c1[1].toInt() and 0xFF)
            val challenge = c1.copyOfRange(2, 2 + len)

            // HMAC-SHA1
            val mac = Mac.getInstance("HmacSHA1")
            // The key is used as its UTF-8 bytes; HMAC-SHA1 yields 20 bytes.
            mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA1"))
            val hmac = mac.doFinal(challenge)

            val callB = call.toByteArray(Charsets.UTF_8)
            // Response body is [2B call length][call][2B HMAC length][HMAC]; a 6-byte callsign
            // gives 2+6+2+20 = 30 bytes.
            val resp = ByteBuffer.allocate(2 + callB.size + 2 + hmac.size).order(ByteOrder.BIG_ENDIAN)
                .putShort(callB.size.toShort()).put(callB)
                .putShort(hmac.size.toShort()).put(hmac).array()
            sendTcp(11, resp)

            // ACK?
            val (t2, c2) = recvTcp() ?: return false
            // Type 13 carries a server message; blockedAtLogin decides whether it is a ban.
            if (t2 == 13) { blockedAtLogin(c2); return false }
            if (t2 != 12) { log("❌ Auth abgelehnt", "err"); return false }

            // SERVER_INFO (client_id lesen) erwartet – Timeout/Block sauber abfangen
            val (t3, c3) = recvTcp() ?: return false
            if (t3 == 13) { blockedAtLogin(c3); return false }
            // Any other third frame is consumed and ignored; clientId then stays 0 and
            // udpHeartbeat sends nothing.
            if (t3 == 100 && c3.size >= 4) parseServerInfoClientId(c3)

            log("✅ Auth OK (ID: $clientId)", "ok")
            authenticated = true
            // 5× UDP-Heartbeat im Abstand von 50 ms
            repeat(5) { udpHeartbeat(); Thread.sleep(50) }
            listener.onAuthOk(clientId)
            true
        } catch (e: Exception) { log("❌ Auth-Fehler: ${e.message}", "err"); false }
    }

    // ── SELECT_TG (Typ 106) ───────────────────────────────────────────────────
    fun selectTg(tg: Int) {
        // Während TX keinen TG-Wechsel senden
        if (transmitting && tg >= 1) {
            Log.w(TAG, "SELECT_TG → $tg WÄHREND TX blockiert (erst loslassen)")
            de.telsalix.jaytrxpoc.DebugLog.log("SELECT_TG $tg während TX blockiert")
            return
        }
        Log.i(TAG, "🎯 SELECT_TG (Typ 106) → $tg (auth=$authenticated)")
        val pl = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(tg).array()
        sendTcp(106, pl)
        // Recorded as soon as the frame is queued, without waiting for any reply from the server.
        currentTg = tg
    }

    /**
     * NODE_INFO (Typ 111): Betreiber-Daten an den Reflektor senden
     */
    fun sendNodeInfo(json: String) {
        // Body is [2B byte length][UTF-8 JSON].
        val b = json.toByteArray(Charsets.UTF_8)
        val pl = ByteBuffer.allocate(2 + b.size).order(ByteOrder.BIG_ENDIAN)
            .putShort(b.size.toShort()).put(b).array()
        Log.i(TAG, "📍 NODE_INFO (Typ 111) → ${b.size} bytes")
        sendTcp(111, pl)
    }

    // ── TG_MONITOR (Typ 107) ──────────────────────────────────────────────────
    fun sendTgMonitor(tgs: List<Int>) {
        // Body is [2B count][4B per TG]; the list [91, 262] gives 2 + 8 = 10 bytes.
        val pl = ByteBuffer.allocate(2 + tgs.size * 4).order(ByteOrder.BIG_ENDIAN)
        pl.putShort(tgs.size.toShort())
        tgs.forEach { pl.putInt(it) }
        Log.i(TAG, "📻 TG_MONITOR (Typ 107) → ${tgs.size} TGs: $tgs (auth=$authenticated)")
        sendTcp(107, pl.array())
    }

    // ── QSY anfordern (Typ 109) ───────────────────────────────────────────────
    fun requestQsy(tg: Int = 0) {
        if (!authenticated) { log("QSY: nicht verbunden", "warn"); return }
        val pl = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(tg).array()
        sendTcp(109, pl)
        log(if (tg > 0) "📡 QSY → TG $tg" else "📡 QSY → Random TG")
    }

    // ── UDP AUDIO senden ──────────────────────────────────────────────────────
    @Synchronized fun nextSeq(): Int { return seq.also { seq = (it + 1) and 0xFFFF } }
    /**
     * Exposed so outside code can send audio through the same socket and target that heartbeats
     * use.
     */
    fun udpSocket(): DatagramSocket? = udp
    fun udpTarget(): InetSocketAddress = udpAddr
    fun setTx(on: Boolean) { transmitting = on }

    // ── Heartbeat (≤ alle 3 s, bei auth sofort) ────────────────────────────────
    private fun udpHeartbeat() {
        if (clientId == 0) return
        // 6-byte UDP heartbeat: type 1, clientId, seq, no payload.
        val pl = ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN)
            .putShort(1).putShort(clientId.toShort()).putShort(nextSeq().toShort()).array()
        try { udp?.send(DatagramPacket(pl, pl.size, udpAddr)) } catch (_: Exception) {}
    }

    /**
     * Wakes every 100 ms but sends a TCP PING and a UDP heartbeat at most every 3 s; the first one
     * comes about 3 s after the thread starts, since last starts at the current time.
     */
    private fun heartbeatLoop() {
        var last = System.currentTimeMillis()
        var hbFails = 0
        while (running) {
            Thread.sleep(100)
            if (!authenticated) continue
            val now = System.currentTimeMillis()
            if (now - last < 3_000) continue
            try {
                sendTcp(1); udpHeartbeat(); last = now; hbFails = 0
            } catch (e: Exception) {
                hbFails++
                if (hbFails >= 3) { log("❌ Heartbeat-Fehler", "err"); break }
            }
        }
    }

    // ── TCP-Empfangsloop ──────────────────────────────────────────────────────
    private fun tcpLoop() {
        // Watchdog: kein Reflektor-Datenverkehr seit 15s → Verbindung als tot betrachten und trennen
        var lastRx = System.currentTimeMillis()
        while (running) {
            tcpEof = false  // Reset bei jedem Loop-Durchlauf
            val frame = try { recvTcp() }
                        catch (e: Exception) { tcpEof = true; null }
            if (frame == null) {
                // EOF (Server hat Socket geschlossen / Reflektor-Kick) → sofort abbrechen
                if (tcpEof) {
                    log("TCP vom Server geschlossen (Kick/Abriss) — trenne sofort", "warn")
                    break
                }
                // Lese-Timeout: Stille seit dem letzten Frame prüfen
                val silent = System.currentTimeMillis() - lastRx
                if (silent > 15_000) {
                    log("TCP: kein Datenverkehr seit ${silent / 1000}s — Verbindung tot", "err")
                    break
                }
                continue
            }
            // Every frame, PING included, resets the 15 s silence watchdog.
            lastRx = System.currentTimeMillis()
            val (typ, pl) = frame
            if (typ != 1) Log.i(TAG, "TCP rx: typ=$typ len=${pl.size}")
            when {
                // PING: hält nur den Watchdog frisch
                typ == 1 -> {}
                // Talker frames are [4B clientId][2B length][callsign]; see parseTalker for the
                // short-body cases.
                typ == 104 && pl.size >= 4 -> parseTalker(pl).let { (id, call) -> listener.onTalkerStart(id, call) }
                typ == 105 && pl.size >= 4 -> parseTalker(pl).let { (id, call) -> listener.onTalkerStop(id, call) }
                typ == 109 && pl.size >= 4 -> {
                    // The first 4 bytes are read as a signed big-endian TG number.
                    val tg = ByteBuffer.wrap(pl).order(ByteOrder.BIG_ENDIAN).int
                    log("📡 QSY empfangen → TG $tg"); listener.onQsyRequest(tg)
                }
                typ == 13 -> {
                    val txt = parseErrorMsg(pl)
                    when {
                        txt.startsWith("PRIVCALL", ignoreCase = true) -> {
                            // PRIVCALL vor isBlockMsg prüfen
                            log("📞 $txt")
                            listener.onPrivCall(txt.trim())
                        }
                        // Substring match on the lowercased text, e.g. "Call is blocked" counts as
                        // a ban.
                        isBlockMsg(txt) -> {
                            log("⛔ Reflector-Sperre: $txt", "warn")
                            listener.onBlocked(txt)
                        }
                        else -> {
                            // Sonstige Server-Meldung → nur loggen
                            log("Reflector-Fehler: $txt", "warn")
                        }
                    }
                }
                // Listed types with no branch above are ignored silently, e.g. type 109 with fewer
                // than 4 bytes; types 104 and 105 with short bodies are not listed and are logged
                // as unknown.
                typ !in setOf(5, 10, 12, 13, 100, 106, 107, 111, 109, 1, 102, 103) ->
                    log("⚠️ TCP unbekannt typ=$typ len=${pl.size}", "warn")
            }
        }
        // running still true means the loop ended through a break, not through disconnect(), which
        // clears running first; so onDisconnected fires only for a broken connection.
        if (running) {
            // echter Abriss (nicht disconnect()) → State zurücksetzen, kein zweites onDisconnected
            running = false; authenticated = false
            try { tcp?.close() } catch (_: Exception) {}
            try { udp?.close() } catch (_: Exception) {}
            listener.onDisconnected()
        }
    }

    // ── UDP-Empfangsloop ──────────────────────────────────────────────────────
    private fun udpLoop() {
        // One buffer is reused for every datagram; the listener gets a copy of the audio bytes.
        val buf = ByteArray(2048)
        while (running) {
            val pkt = DatagramPacket(buf, buf.size)
            // receive() has no timeout; the udp.close() in disconnect() or after a broken TCP
            // connection makes it throw, and the cleared running flag then ends the loop.
            try { udp?.receive(pkt) } catch (_: Exception) { if (!running) break; continue }
            Traffic.add(Traffic.Src.AUDIO_RX, pkt.length + 28)
            // Incoming audio is ignored while transmitting; anything under 8 bytes cannot hold the
            // audio header.
            if (transmitting || pkt.length < 8) continue
            // The audio header is 8 bytes: type, client id, sequence and audio length, each a
            // big-endian uint16.
            val bb = ByteBuffer.wrap(buf, 0, pkt.length).order(ByteOrder.BIG_ENDIAN)
            val t  = bb.short.toInt() and 0xFFFF
            bb.short // client_id
            val seq = bb.short.toInt() and 0xFFFF
            val ad  = bb.short.toInt() and 0xFFFF
            // The datagram must hold the whole declared payload, e.g. ad 160 needs at least 168
            // bytes and delivers bytes 8 to 167.
            if (t == 101 && ad > 0 && pkt.length >= 8 + ad) {
                listener.onAudio(buf.copyOfRange(8, 8 + ad), seq)  // Seq mit durchreichen
            }
        }
    }

    /**
     * Does not call listener.onDisconnected; closing the sockets unblocks the reader threads, and
     * after the executor shutdown sendTcp drops every new frame.
     */
    fun disconnect() {
        running = false; authenticated = false
        try { sender.shutdown() } catch (_: Exception) {}
        try { tcp?.close() } catch (_: Exception) {}
        try { udp?.close() } catch (_: Exception) {}
        log("🔌 getrennt")
    }

    // ── Log-Hilfsfunktion ────────────────────────────────────────────────────
    private fun log(msg: String, level: String = "info") {
        Log.d(TAG, "[$level] $msg")
        // Nur Nicht-info-Meldungen ins DebugLog
        if (level != "info") de.telsalix.jaytrxpoc.DebugLog.log("RFL[$level] $msg")
        listener.onLog(msg, level)
    }

    /**
     * Example: 00 00 00 07 00 06 followed by "DL1ABC" gives (7, "DL1ABC"); a callsign length
     * outside 1..40 or longer than the data gives an empty callsign.
     */
    private fun parseTalker(data: ByteArray): Pair<Int, String> {
        val bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val clientId = if (data.size >= 4) bb.int else 0
        val callsign = if (data.size >= 6) {
            val clen = bb.short.toInt() and 0xFFFF
            if (clen in 1..40 && data.size >= 6 + clen) String(data, 6, clen, Charsets.UTF_8).trim()
            else ""
        } else ""
        return Pair(clientId, callsign)
    }

    /**
     * Fehler-/Sperrmeldungen vom Reflektor: zuerst als [2B Länge][Text] deuten,
     * sonst Steuerzeichen herausfiltern und den Rest trimmen.
     */
    private fun parseErrorMsg(data: ByteArray): String {
        if (data.isEmpty()) return ""
        try {
            if (data.size >= 2) {
                val len = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).short.toInt() and 0xFFFF
                if (len in 1..(data.size - 2)) return String(data, 2, len, Charsets.UTF_8).trim()
            }
            val all = String(data, Charsets.UTF_8)
            val clean = buildString { for (c in all) if (c.code >= 32) append(c) }
            return clean.trim()
        } catch (_: Exception) { return "" }
    }

    /**
     * Case-insensitive substring test covering English and German ban wording.
     */
    private fun isBlockMsg(txt: String): Boolean {
        val t = txt.lowercase()
        return "block" in t || "ban" in t || "gesperrt" in t || "gebannt" in t
    }

    /**
     * Blockierung BEIM LOGIN: Frame 13 als Antwort auf AUTH_RESPONSE.
     */
    private fun blockedAtLogin(body: ByteArray) {
        val txt = parseErrorMsg(body)
        if (!isBlockMsg(txt)) {
            // Ablehnung ohne Sperrtext: nur ins DebugLog
            de.telsalix.jaytrxpoc.DebugLog.log("RFL login abgelehnt (keine Sperre): ${txt.take(120)}")
            return
        }
        wasBlocked = true
        log("⛔ Beim Login gesperrt: $txt", "warn")
        de.telsalix.jaytrxpoc.DebugLog.log("RFL blocked at login: ${txt.take(120)}")
        listener.onBlocked(txt)
    }

    /** Liest `client_id` (zweites uint16 BE) aus dem SERVER_INFO-Body. */
    private fun parseServerInfoClientId(body: ByteArray) {
        if (body.size < 4) return
        val bb = ByteBuffer.wrap(body).order(ByteOrder.BIG_ENDIAN)
        bb.short // erstes Feld überspringen
        clientId = bb.short.toInt() and 0xFFFF
    }
}
