/*
 * Runs a DMR repeater client against an MMDVM master over UDP. A background thread runs repeated
 * sessions. Each session logs in with RPTL, answers the salt with a SHA-256 key, sends the RPTC
 * configuration and optional RPTO options, then sends RPTPING every 5 s. Incoming DMRD packets are
 * parsed into one tracked call (curSrc/curDst/curStream), reported through onCallStart, onAudio
 * and onCallEnd only while wants() accepts it. Sending goes txStart, then txAudio per 27-byte
 * block, then txEnd, all sharing txSeq, txStream and txN through sendDmrd. Any session failure
 * throws, and loop reconnects after 5 s, or 15 s after a NAK.
 */
package de.telsalix.jaytrxpoc.dmr

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/** DMR über MMDVM-Netze: einfaches UDP-Protokoll. */
class MmdvmClient(
    private val host: String,
    private val port: Int,
    private val dmrId: Int,
    private val essid: String,
    private val password: String,
    private val callsign: String,
    private val options: String,
    private val slot: Int,
    private val slotOf: (Int, Boolean) -> Int = { _, _ -> slot },  // Zeitschlitz 1/2 je Ziel
    private val lat: Double,
    private val lon: Double,
    private val location: String,
    private val software: String,
    private val onState: (DmrLink.State, String) -> Unit,
    private val onCallStart: (src: Int, dst: Int, group: Boolean, alias: String) -> Unit,
    private val onAudio: (ByteArray) -> Unit,
    private val onCallEnd: (src: Int, dst: Int) -> Unit,
    private val log: (String) -> Unit = {},
) : DmrLink {

    // Changed only through setState, which ignores repeats, so onState fires once per transition.
    @Volatile override var state: DmrLink.State = DmrLink.State.OFFLINE
        private set
    // Filter asked by beginCall and recheck with destination and group flag; the default refuses
    // every call, so nothing plays until the caller replaces it.
    override var wants: (Int, Boolean) -> Boolean = { _, _ -> false }
    override val hasCall: Boolean get() = curSrc != 0

    @Volatile private var running = false
    private var sock: DatagramSocket? = null
    private var addr: InetAddress? = null

    // A numeric ESSID becomes two trailing decimal digits, e.g. dmrId 2621234 with essid "5" gives
    // 262123400 + 5 = 262123405; a blank or non-numeric ESSID leaves plain dmrId.
    private val repeaterId: Int =
        essid.trim().toIntOrNull()?.let { it + dmrId * 100 } ?: dmrId
    // Big-endian four bytes, appended to every command and copied to offset 11 of each DMRD
    // packet.
    private val idBytes = be32(repeaterId)            // Repeater-ID im Paketkopf
    /** Farbcode (Color Code). */
    private val cc = 1

    // Each RPTACK advances the login by one stage, so the reply's meaning depends on this value.
    private enum class Stage { LOGIN, AUTH, CONFIG, OPTIONS, ONLINE }
    private var stage = Stage.LOGIN
    // Serves as the ping timer when online and as the login-retry timer otherwise.
    private var lastPing = 0L
    private var lastPongLog = 0L
    // Optionen: gehen bei der Anmeldung und bei Änderung live per RPTO an den Master.
    @Volatile var currentOptions: String = options
        private set
    private var pongs = 0
    // Refreshed by handle on every packet of at least 4 bytes; session throws after 30 s without
    // one.
    private var lastPacket = 0L

    override fun start() {
        if (running) return
        running = true
        thread(isDaemon = true, name = "mmdvm") { loop() }
    }

    override fun stop() {
        running = false
        // Socket and address are copied before sock is cleared so the goodbye thread can still
        // send; the cleared running flag ends the session loop, whose finally closes the socket.
        val s = sock; val a = addr
        sock = null
        // Abmeldung im Hintergrund an den Master schicken.
        if (s != null && a != null) thread(isDaemon = true, name = "mmdvm-bye") {
            kotlin.runCatching {
                val p = "RPTCL".toByteArray(Charsets.US_ASCII) + idBytes
                s.send(DatagramPacket(p, p.size, a, port))
            }
        }
        setState(DmrLink.State.OFFLINE, "getrennt")
    }

    // Stops forwarding audio of the current call without ending it; recheck can turn it back on.
    override fun silence() { playing = false }

    /** Optionen live nachschicken, wenn sie sich geändert haben. */
    fun updateOptions(opts: String) {
        // Stored even while offline, so the CONFIG stage of the next login picks up the new value.
        if (opts.isBlank() || opts == currentOptions) return
        currentOptions = opts
        if (stage != Stage.ONLINE) return
        send("RPTO".toByteArray(Charsets.US_ASCII) + idBytes + opts.toByteArray(Charsets.US_ASCII))
        log("MMDVM: Options live nachgeschickt: $opts")
    }

    // Kurzer Leer-Durchgang auf eine TG (Header + Terminator).
    fun kerchunk(tg: Int) {
        // Sends the header twice and a terminator with no voice bursts in between.
        if (stage != Stage.ONLINE || tg <= 0) return
        txStart(tg, true); txEnd(tg, true)
        log("MMDVM: Kerchunk TG $tg (TS${slotOf(tg, true)})")
    }

    // Reset in goOnline; loop uses a non-zero count to wait 15 s instead of 5 s.
    private var nakCount = 0      // NAKs seit der letzten erfolgreichen Anmeldung
    private var sendFails = 0

    // Set only by txStart, for private calls to IDs 4000..4999.
    @Volatile var linkedRef = 0   // zuletzt per Einzelruf angesprochener Reflektor (4000..4999)
        private set

    // Compares only host, port, ID, ESSID and password; callsign, options and location are
    // ignored.
    fun matches(h: String, p: Int, id: Int, e: String, pw: String) =
        h == host && p == port && id == dmrId && e == essid && pw == password

    private var lastAudioAt = 0L

    // Zero means no call; hasCall, recheck and endCall rely on that.
    @Volatile private var curSrc = 0
    @Volatile private var curDst = 0
    @Volatile private var curGroup = true
    @Volatile private var curStream = 0

    // Laufenden Durchgang nach geänderten Wünschen neu bewerten.
    override fun recheck() {
        if (curSrc == 0) return
        val w = wants(curDst, curGroup)
        // Toggles playing and fires start or end, so every onCallStart from here is paired with an
        // onCallEnd.
        if (w == playing) return
        playing = w
        if (w) onCallStart(curSrc, curDst, curGroup, "") else onCallEnd(curSrc, curDst)
    }

    /** Hält die Sitzung; bricht sie ab, kommt sie nach ein paar Sekunden wieder. */
    private fun loop() {
        while (running) {
            // Errors end the session; the loop retries while running and stays silent after stop.
            try { session() }
            catch (e: Exception) {
                if (running) {
                    log("MMDVM-Netzfehler: ${e.message}")
                    setState(DmrLink.State.ERROR, e.message ?: "Fehler")
                    // Nach NAK länger warten, statt den Master zu hämmern.
                    Thread.sleep(if (nakCount > 0) 15_000 else 5_000)
                }
            }
        }
    }

    private fun session() {
        addr = InetAddress.getByName(host)
        // The 500 ms timeout wakes the loop for pings, login retries and the call timeout even
        // when no packets arrive.
        val s = DatagramSocket().also { it.soTimeout = 500; sock = it }
        stage = Stage.LOGIN
        setState(DmrLink.State.CONNECTING, "Anmeldung an $host")
        send("RPTL".toByteArray(Charsets.US_ASCII) + idBytes)
        // Setting lastPing to now makes the first login retry come 5 s later.
        lastPacket = System.currentTimeMillis(); lastPing = lastPacket
        val buf = ByteArray(2048)

        try { while (running) {
            val p = DatagramPacket(buf, buf.size)
            // Only receive timeouts are swallowed; exceptions thrown by handle end the session.
            try { s.receive(p); handle(buf, p.length) } catch (_: SocketTimeoutException) {}
            val now = System.currentTimeMillis()
            // goOnline sets lastPing to 0, so the first ping goes out on the next pass.
            if (stage == Stage.ONLINE && now - lastPing >= 5000) {
                send("RPTPING".toByteArray(Charsets.US_ASCII) + idBytes); lastPing = now
            }
            // Login has not finished within 5 s of the last attempt, so it restarts from RPTL.
            if (stage != Stage.ONLINE && now - lastPing >= 5000) {   // Anmeldung klemmt
                stage = Stage.LOGIN
                send("RPTL".toByteArray(Charsets.US_ASCII) + idBytes); lastPing = now
            }
            if (now - lastPacket > 30000) throw IllegalStateException("keine Antwort vom Master (30 s)")
            // Ends a call 1.5 s after its last frame when no terminator arrived.
            if (curSrc != 0 && now - lastAudioAt > 1500) endCall()   // Durchgang verhallt
        }
        } finally { s.close() }
    }

    private fun handle(b: ByteArray, len: Int) {
        // Shorter packets are dropped and do not count as a sign of life.
        if (len < 4) return
        lastPacket = System.currentTimeMillis()
        val cmd = String(b, 0, minOf(len, 7), Charsets.US_ASCII)
        when {
            // 53 bytes is the 20-byte header plus the 33-byte burst read by onDmrd.
            cmd.startsWith("DMRD")    -> if (len >= 53) onDmrd(b)
            cmd.startsWith("MSTPONG") -> {
                pongs++
                val t = System.currentTimeMillis()
                if (t - lastPongLog > 60_000) { lastPongLog = t; log("MMDVM: $pongs Pongs vom Master") }
            }

            // ACKs arriving while ONLINE fall into the empty branch and are ignored.
            cmd.startsWith("RPTACK")  -> when (stage) {
                Stage.LOGIN -> {
                    // Master hat Salt geschickt → SHA256(salt + passwort)
                    if (len < 10) return
                    // The four salt bytes follow the six-character RPTACK.
                    val salt = b.copyOfRange(6, 10)
                    val h = MessageDigest.getInstance("SHA-256")
                        .digest(salt + password.toByteArray(Charsets.US_ASCII))
                    send("RPTK".toByteArray(Charsets.US_ASCII) + idBytes + h)
                    stage = Stage.AUTH
                }
                Stage.AUTH -> { send("RPTC".toByteArray(Charsets.US_ASCII) + idBytes + config()); stage = Stage.CONFIG }
                Stage.CONFIG -> {
                    // Options nach der Konfiguration senden, falls welche gesetzt sind.
                    val opts = currentOptions
                    if (opts.isNotBlank()) {
                        send("RPTO".toByteArray(Charsets.US_ASCII) + idBytes + opts.toByteArray(Charsets.US_ASCII))
                        stage = Stage.OPTIONS; log("MMDVM: Options gesendet: $opts")
                    } else goOnline()
                }
                Stage.OPTIONS -> goOnline()
                else -> {}
            }
            // Throwing ends the session; loop then waits 15 s because nakCount is above zero.
            cmd.startsWith("MSTNAK")  -> {
                nakCount++
                val msg = if (stage == Stage.ONLINE) "Master hat die Sitzung verworfen (NAK)"
                          else "Anmeldung abgelehnt (NAK) — Passwort/Kennung pruefen"
                throw IllegalStateException(msg)
            }
            cmd.startsWith("MSTCL")   -> throw IllegalStateException("Master hat die Verbindung beendet")
        }
    }

    private fun goOnline() {
        // lastPing 0 forces an immediate first ping; nakCount 0 restores the short retry delay.
        nakCount = 0; stage = Stage.ONLINE; lastPing = 0
        setState(DmrLink.State.ONLINE, "angemeldet als $repeaterId")
    }

    // Builds fixed-width text fields, each truncated or NUL-padded by f: callsign 8, the same
    // 9-character frequency twice, "01", two-digit colour code, latitude 8 and longitude 9, "000",
    // location 20, software 19, "4", URL 124, date 40 and "MMDVM" 40, 294 characters in all.
    private fun config(): ByteArray {
        // Rufzeichen ohne Suffix nach '-'
        val call = callsign.substringBefore('-').trim().uppercase()
        log("MMDVM: RPTC als $repeaterId, Rufzeichen '$call', Vorgabe-Slot $slot")
        fun f(s: String, w: Int) = s.take(w).padEnd(w, '\u0000')
        val cs = f(call, 8)
        val freq = f("438562500", 9)
        val prefix = "01"
        // Locale.US keeps a dot as decimal separator; four decimals give e.g. "52.5200", padded to
        // 8.
        val cAlt = String.format(Locale.US, "%.4f", lat).let { f(it, 8) }
        val cLon = String.format(Locale.US, "%.4f", lon).let { f(it, 9) }
        val desc = f(location, 20)
        val soft = f("JaYTrX-App", 19)
        val url  = f("https://radio.example/app", 124)
        // Today's date as yyyyMMdd.
        val up = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        val body = cs + freq + freq + prefix + String.format(Locale.US, "%02d", cc) + cAlt + cLon + "000" +
                   desc + soft + "4" + url + f(up, 40) + f("MMDVM", 40)
        return body.toByteArray(Charsets.US_ASCII)
    }

    // Reads 24-bit source at 5..7, destination at 8..10, flags at 15 and 32-bit stream at 16..19;
    // flag bit 6 marks a private call, bit 5 a data frame, bit 7 slot 2, low four bits the data
    // type.
    private fun onDmrd(b: ByteArray) {
        val src = ((b[5].toInt() and 0xff) shl 16) or ((b[6].toInt() and 0xff) shl 8) or (b[7].toInt() and 0xff)
        val dst = ((b[8].toInt() and 0xff) shl 16) or ((b[9].toInt() and 0xff) shl 8) or (b[10].toInt() and 0xff)
        val flags = b[15].toInt()
        val group = (flags and 0x40) == 0
        val stream = ((b[16].toInt() and 0xff) shl 24) or ((b[17].toInt() and 0xff) shl 16) or
                     ((b[18].toInt() and 0xff) shl 8) or (b[19].toInt() and 0xff)
        val isData = (flags and 0x20) != 0
        val dtype = flags and 0xf
        // Echoes of this station's own ID are ignored.
        if (src == dmrId) return
        val now = System.currentTimeMillis()
        if (isData) {
            // Datentyp 1 = Sprach-Header, 2 = Terminator, sonst Daten
            when (dtype) {
                1 -> beginCall(src, dst, group, stream)
                // A terminator only ends the call whose stream or source it matches.
                2 -> if (stream == curStream || curSrc == src) endCall()
                else -> if (b.size >= 53) {
                    DmrDataLog.mmdvm(src, dst, group, if ((flags and 0x80) != 0) 2 else 1, stream, dtype,
                        b.copyOfRange(20, 53))
                }
            }
            return
        }
        // A voice frame without a preceding header still starts the call.
        if (curSrc == 0 || stream != curStream) beginCall(src, dst, group, stream)
        // Refreshed even when not playing, so the 1.5 s timeout stays accurate for refused calls.
        lastAudioAt = now
        if (!playing) return
        // Three AMBE frames are taken from the 33-byte burst and packed as 3 × 9 = 27 bytes, the
        // layout txAudio takes.
        val ambe = DmrBits.ambeGet(b.copyOfRange(20, 53))
        val out = ByteArray(27)
        for (i in 0 until 3) ambe[i].copyInto(out, i * 9, 0, 9)
        onAudio(out)
    }

    private fun beginCall(src: Int, dst: Int, group: Boolean, stream: Int) {
        // A repeated header for the same call only refreshes the timer.
        if (curSrc == src && curDst == dst && curStream == stream) {
            lastAudioAt = System.currentTimeMillis()
            return
        }
        // A different source or destination ends the previous call first.
        if (curSrc != 0 && (src != curSrc || dst != curDst)) endCall()
        curSrc = src
        curDst = dst
        curGroup = group
        curStream = stream
        lastAudioAt = System.currentTimeMillis()
        playing = wants(dst, group)
        if (playing) onCallStart(src, dst, group, "")
        else log("MMDVM: Durchgang nicht angenommen: $src \u2192 ${if (group) "TG " else "Einzelruf "}$dst")
    }

    private fun endCall() {
        if (curSrc == 0) return
        val src = curSrc
        val dst = curDst
        // Captured before clearing, so onCallEnd fires only for calls that were announced.
        val wasPlaying = playing
        curSrc = 0
        curDst = 0
        curStream = 0
        playing = false
        if (wasPlaying) onCallEnd(src, dst)
    }

    override fun txStart(dst: Int, group: Boolean) {
        if (!group && dst in 4000..4999) linkedRef = dst
        // Stream ID mixes time with the own ID; 0 is avoided because txEnd uses it as "no stream".
        txStream = (System.nanoTime() xor (dmrId.toLong() shl 8)).toInt()
        if (txStream == 0) txStream = 1
        txSeq = 0
        txN = 0
        // Embedded link control built from the first 9 LC bytes, reused by every voice burst.
        txEmb = DmrBits.embLcEncode(DmrBits.lcBuild(group, dmrId, dst, true).copyOf(9))
        val header = DmrBits.dataBurst(group, dmrId, dst, cc, 1)
        // Frame bits 33 = 0x21 set the data flag plus type 1, which onDmrd reads as a voice
        // header; txEnd's 34 = 0x22 is type 2, the terminator.
        repeat(2) { sendDmrd(dst, group, 33, header) }
        // Remembered so txAudio, which gets no destination, addresses the same call.
        curTxDst = dst
        curTxGroup = group
    }

    override fun txAudio(frames: ByteArray) {
        // Blocks shorter than three 9-byte frames are dropped.
        if (frames.size < 27) return
        val f1 = frames.copyOfRange(0, 9)
        val f2 = frames.copyOfRange(9, 18)
        val f3 = frames.copyOfRange(18, 27)
        // txN cycles 0..5 through the superframe; position 0 uses frame bits 16 (0x10), positions
        // 1..5 use their number, so the seventh block is again 16.
        val n = txN
        txN = (n + 1) % 6
        val burst = DmrBits.voiceBurst(n, f1, f2, f3, cc, txEmb)
        sendDmrd(curTxDst, curTxGroup, if (n == 0) 16 else n, burst)
    }

    override fun txEnd(dst: Int, group: Boolean) {
        sendDmrd(dst, group, 34, DmrBits.dataBurst(group, dmrId, dst, cc, 2))
        txStream = 0
    }

    private fun sendDmrd(dst: Int, group: Boolean, frameBits: Int, burst: ByteArray) {
        val p = ByteArray(55)
        "DMRD".toByteArray(Charsets.US_ASCII).copyInto(p, 0)
        val seq = txSeq
        p[4] = seq.toByte()
        // Sequence wraps after 255 back to 0.
        txSeq = (seq + 1) and 0xff
        p[5] = (dmrId shr 16).toByte()
        p[6] = (dmrId shr 8).toByte()
        p[7] = dmrId.toByte()
        p[8] = (dst shr 16).toByte()
        p[9] = (dst shr 8).toByte()
        p[10] = dst.toByte()
        idBytes.copyInto(p, 11)
        // Bit 7: Slot 2, Bit 6: Einzelruf, Rest: Frame-Typ/Datentyp
        p[15] = ((if (slotOf(dst, group) == 2) 0x80 else 0) or (if (group) 0 else 0x40) or frameBits).toByte()
        val stream = txStream
        p[16] = (stream shr 24).toByte()
        p[17] = (stream shr 16).toByte()
        p[18] = (stream shr 8).toByte()
        p[19] = stream.toByte()
        // Burst fills bytes 20..52; the last two bytes of the 55-byte packet stay zero.
        burst.copyInto(p, 20, 0, 33)
        send(p)
    }

    @Volatile private var playing = false  // wird dieser Durchgang abgespielt?

    private var curTxDst = 0
    private var curTxGroup = true
    private var txSeq = 0
    private var txStream = 0
    private var txEmb = IntArray(128)
    private var txN = 0                           // Position innerhalb des Superframes
    private fun be32(x: Int) = byteArrayOf(
        (x shr 24).toByte(), (x shr 16).toByte(), (x shr 8).toByte(), x.toByte())

    // Synchronized so the receive thread and sending callers do not interleave; once stop clears
    // sock, packets are silently dropped, and only the first three failures are logged.
    @Synchronized private fun send(p: ByteArray) {
        val s = sock ?: return
        val a = addr ?: return
        try { s.send(DatagramPacket(p, p.size, a, port)) }
        catch (e: Exception) { if (sendFails++ < 3) log("Paket nicht gesendet (${e.javaClass.simpleName}: ${e.message})") }
    }

    private fun setState(st: DmrLink.State, info: String) {
        // Skipping unchanged states keeps repeated errors from flooding onState.
        if (state == st) return
        state = st
        log("DMR: $st ($info)")
        onState(st, info)
    }

    // Reports that every talkgroup arrives on this link, with no single subscribed group.
    override val carriesAll: Boolean get() = true
    override val tg: Int get() = 0
    override fun resubscribe() {}           // kein Slot-TG-Konzept unter MMDVM → nichts zu tun
}
