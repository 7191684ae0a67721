/*
 * Runs one REWIND session on a daemon thread. Each pass resolves the host, opens a UDP socket with
 * a 500 ms timeout, sends a keep-alive and then alternates between receiving and timer checks: a
 * keep-alive every 5 s, an error after 15 s without packets, and a call end after 1.5 s without
 * audio. Login is challenge, then a SHA-256 answer, then the master's keep-alive, then the
 * configuration and its echo, then the subscriptions and ONLINE. A super header opens a call, and
 * 27-byte audio reaches onAudio only while `wants` accepts it. A failed session restarts after 5
 * s, or after 15 s following a refusal.
 */
package de.telsalix.jaytrxpoc.dmr

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * DMR über REWIND (BrandMeister, „Simple External Application“): UDP, je Sitzung genau eine
 * Sprechgruppe ([tg]); die erste Sitzung nimmt mit [withPrivate] auch Einzelrufe an.
 *
 * Paketkopf: "REWIND01" | Typ LE16 | Flags LE16 | Folgenummer LE32 | Länge LE16, dann die Nutzdaten.
 */
class RewindClient(
    private val host: String,
    private val port: Int,
    private val dmrId: Int,
    private val password: String,
    override val tg: Int,
    private val withPrivate: Boolean,
    private val onState: (DmrLink.State, String) -> Unit,
    private val onCallStart: (src: Int, dst: Int, group: Boolean, alias: String) -> Unit,
    private val onAudio: (ByteArray) -> Unit,
    private val onCallEnd: (src: Int, dst: Int) -> Unit,
    private val log: (String) -> Unit = {},
) : DmrLink {

    // Changed only through setState, which ignores repeats, so onState fires once per transition.
    @Volatile override var state: DmrLink.State = DmrLink.State.OFFLINE
        private set
    // The default rejects every call until the owner sets a rule.
    override var wants: (Int, Boolean) -> Boolean = { _, _ -> false }
    override val hasCall: Boolean get() = curSrc != 0
    override val carriesAll: Boolean get() = false

    // Cleared by stop; the receive timeout lets session and loop notice this within about 500 ms.
    @Volatile private var running = false
    private var sock: DatagramSocket? = null
    private var addr: InetAddress? = null
    // Grows by one per sent packet and wraps on Int overflow; it is written as 4 bytes in either
    // case.
    private var seq = 0
    private var lastPacket = 0L
    private var lastKeepAlive = 0L
    // True when the master closed the link before ONLINE, meaning login was refused; this
    // lengthens the retry pause.
    private var refused = false
    // Carries the master's text-status answers from the network thread to a waiting sendText.
    private val smsReply = LinkedBlockingQueue<Boolean>()

    // Whether the current call is passed to the callbacks; curSrc == 0 means no call is being
    // tracked.
    @Volatile private var playing = false
    @Volatile private var curSrc = 0
    @Volatile private var curDst = 0
    @Volatile private var curGroup = true
    private var lastAudioAt = 0L

    // Calls while running do nothing, so only one network thread ever exists per instance.
    override fun start() {
        if (running) return
        running = true
        thread(isDaemon = true, name = "rewind-$tg") { loop() }
    }

    // CLOSE is sent while sock is still set, because send does nothing without a socket; the
    // socket itself is closed by session's finally block once the loop sees running == false.
    override fun stop() {
        running = false
        send(TYPE_CLOSE, ByteArray(0))
        sock = null
        setState(DmrLink.State.OFFLINE, "getrennt")
    }

    override fun silence() { playing = false }

    // Fires onCallStart or onCallEnd only when the verdict changes; a restarted call gets an empty
    // alias.
    override fun recheck() {
        if (curSrc == 0) return
        val w = wants(curDst, curGroup)
        if (w == playing) return
        playing = w
        if (w) onCallStart(curSrc, curDst, curGroup, "") else onCallEnd(curSrc, curDst)
    }

    // The group subscription is sent only for tg > 0; the private subscription uses our own DMR ID
    // as its target.
    override fun resubscribe() {
        if (tg > 0) send(TYPE_SUBSCRIPTION, le32(SESSION_GROUP) + le32(tg))
        if (withPrivate) send(TYPE_SUBSCRIPTION, le32(SESSION_PRIVATE) + le32(dmrId))
    }

    // Exceptions end only the current session; when stop already cleared running, the thread ends
    // without logging or sleeping.
    private fun loop() {
        while (running) {
            try { session() }
            catch (e: Exception) {
                if (running) {
                    log("REWIND-Netzfehler: ${e.message}")
                    setState(DmrLink.State.ERROR, e.message ?: "Fehler")
                    // Nach einer Ablehnung länger warten.
                    Thread.sleep(if (refused) 15_000 else 5_000)
                }
            }
        }
    }

    private fun session() {
        addr = InetAddress.getByName(host)
        // The 500 ms timeout lets the loop run its timer checks even when no packets arrive.
        val s = DatagramSocket().also { it.soTimeout = 500; sock = it }
        setState(DmrLink.State.CONNECTING, "Anmeldung an $host (TG $tg)")
        sendKeepAlive()
        lastPacket = System.currentTimeMillis()
        val buf = ByteArray(2048)
        try {
            while (running) {
                val p = DatagramPacket(buf, buf.size)
                try { s.receive(p); handle(buf, p.length) } catch (_: SocketTimeoutException) {}
                val now = System.currentTimeMillis()
                if (now - lastKeepAlive >= 5000) sendKeepAlive()
                // The exception reaches loop, which reports ERROR and opens a new session after
                // the pause.
                if (now - lastPacket > 15_000) throw IllegalStateException("keine Antwort vom Master (15 s)")
                // Ends a call that got no audio for 1.5 s without a terminator.
                if (curSrc != 0 && now - lastAudioAt > 1500) endCall()
            }
        } finally { s.close() }
    }

    private fun sendKeepAlive() {
        lastKeepAlive = System.currentTimeMillis()
        // Payload: our ID as LE32, the service byte, then the ASCII client name.
        send(TYPE_KEEP_ALIVE, le32(dmrId) + byteArrayOf(SERVICE_SIMPLE) + "JaYTrX-App".toByteArray(Charsets.US_ASCII))
    }

    private fun handle(b: ByteArray, len: Int) {
        // 18 bytes is the header size: an 8-byte signature plus 2 + 2 + 4 + 2 bytes of fields.
        if (len < 18 || String(b, 0, 8, Charsets.US_ASCII) != SIGN) return
        lastPacket = System.currentTimeMillis()
        val type = (b[8].toInt() and 0xff) or ((b[9].toInt() and 0xff) shl 8)
        // The declared length is capped by what actually arrived; for example, len 40 with a
        // declared 100 gives 22 payload bytes.
        val plen = ((b[16].toInt() and 0xff) or ((b[17].toInt() and 0xff) shl 8)).coerceAtMost(len - 18)
        val pl = b.copyOfRange(18, 18 + plen)
        when (type) {
            TYPE_CHALLENGE -> {
                // Kennt der Master uns nicht mehr (Neustart), beginnt die Anmeldung samt Abos neu.
                if (state == DmrLink.State.ONLINE) setState(DmrLink.State.CONNECTING, "neue Anmeldung")
                // The answer is the SHA-256 digest of the challenge bytes followed by the ASCII
                // password.
                send(TYPE_AUTHENTICATION, MessageDigest.getInstance("SHA-256").digest(pl + password.toByteArray(Charsets.US_ASCII)))
            }
            // Nach der Anmeldung bestätigt der Master mit einem Keep-Alive: Konfiguration schicken.
            TYPE_KEEP_ALIVE -> if (state != DmrLink.State.ONLINE) send(TYPE_CONFIGURATION, le32(OPTION_SUPER_HEADER))
            // Only the first configuration reply subscribes and goes ONLINE; later echoes are
            // ignored.
            TYPE_CONFIGURATION -> if (state != DmrLink.State.ONLINE) {
                resubscribe()
                refused = false
                setState(DmrLink.State.ONLINE, "angemeldet, TG $tg")
            }
            // A CLOSE before ONLINE counts as a refusal; either way the exception ends the
            // session.
            TYPE_CLOSE -> {
                refused = state != DmrLink.State.ONLINE
                throw IllegalStateException(if (refused) "Anmeldung abgelehnt — Passwort/Kennung prüfen"
                                            else "Master hat die Verbindung beendet")
            }
            TYPE_REPORT -> log("REWIND: ${String(pl, Charsets.UTF_8).trim('\u0000', ' ')}")
            // Layout: session type at 0, source at 4, destination at 8, all LE32, then an optional
            // 10-byte call sign at 12.
            TYPE_SUPER_HEADER -> if (pl.size >= 12) {
                val call = if (pl.size >= 22) String(pl, 12, 10, Charsets.US_ASCII).trim('\u0000', ' ') else ""
                beginCall(pl.le32(4), pl.le32(8), pl.le32(0) == SESSION_GROUP, call)
            }
            TYPE_VOICE_HEADER -> lastAudioAt = System.currentTimeMillis()
            // Audio outside a tracked call is dropped; inside a call it keeps the call alive even
            // while it is not played.
            TYPE_AUDIO -> if (curSrc != 0 && pl.size >= 27) {
                lastAudioAt = System.currentTimeMillis()
                if (playing) onAudio(pl.copyOf(27))
            }
            TYPE_TERMINATOR -> endCall()
            DmrSms.TYPE_TEXT -> DmrSms.fromRewind(pl)
            // Status byte 0 means accepted; an empty payload counts as rejected.
            TYPE_TEXT_STATUS -> smsReply.offer(pl.isNotEmpty() && pl[0] == 0.toByte())
        }
    }

    // A repeated super header for the same source and destination only refreshes the timer; a
    // different pair ends the previous call first.
    private fun beginCall(src: Int, dst: Int, group: Boolean, call: String) {
        if (curSrc == src && curDst == dst) { lastAudioAt = System.currentTimeMillis(); return }
        if (curSrc != 0) endCall()
        curSrc = src; curDst = dst; curGroup = group
        lastAudioAt = System.currentTimeMillis()
        playing = wants(dst, group)
        if (playing) onCallStart(src, dst, group, call)
        else log("REWIND: Durchgang nicht angenommen: $src → ${if (group) "TG " else "Einzelruf "}$dst")
    }

    // The call state is cleared before the callback, and onCallEnd fires only for calls that
    // onCallStart announced.
    private fun endCall() {
        if (curSrc == 0) return
        val src = curSrc; val dst = curDst; val was = playing
        curSrc = 0; curDst = 0; playing = false
        if (was) onCallEnd(src, dst)
    }

    // Sends the full link control with the voice-header mask; txEnd uses the terminator mask.
    override fun txStart(dst: Int, group: Boolean) { send(TYPE_VOICE_HEADER, DmrBits.lcBuild(group, dmrId, dst, true)) }

    // Frames shorter than 27 bytes are dropped; any bytes past 27 are cut off.
    override fun txAudio(frames: ByteArray) { if (frames.size >= 27) send(TYPE_AUDIO, frames.copyOf(27)) }

    override fun txEnd(dst: Int, group: Boolean) { send(TYPE_TERMINATOR, DmrBits.lcBuild(group, dmrId, dst, false)) }

    /** Text-SMS; true, wenn der Master sie binnen 5 s annimmt. Blockiert: nur im Hintergrund rufen. */
    fun sendText(dst: Int, text: String): Boolean {
        // Drops stale answers so poll sees only the reply to this message; a timeout makes poll
        // return null, which becomes false.
        smsReply.clear()
        send(DmrSms.TYPE_TEXT, DmrSms.buildRewind(dmrId, dst, text))
        return smsReply.poll(5, TimeUnit.SECONDS) ?: false
    }

    // Synchronized because both the network thread and outside callers send; without a socket or
    // address, the packet is silently skipped.
    @Synchronized private fun send(type: Int, payload: ByteArray) {
        val s = sock ?: return
        val a = addr ?: return
        // Header plus payload, for example 18 + 8 bytes for a subscription; the flags field is
        // always 0.
        val p = SIGN.toByteArray(Charsets.US_ASCII) + le16(type) + le16(0) + le32(seq++) + le16(payload.size) + payload
        try { s.send(DatagramPacket(p, p.size, a, port)) } catch (e: Exception) { log("REWIND: Paket nicht gesendet (${e.message})") }
    }

    private fun setState(st: DmrLink.State, info: String) {
        if (state == st) return
        state = st
        log("DMR: $st ($info)")
        onState(st, info)
    }

    // Little-endian writers; the extension le32 reads 4 bytes back in the same order.
    private fun le16(x: Int) = byteArrayOf(x.toByte(), (x shr 8).toByte())
    private fun le32(x: Int) = byteArrayOf(x.toByte(), (x shr 8).toByte(), (x shr 16).toByte(), (x shr 24).toByte())
    private fun ByteArray.le32(o: Int) = (this[o].toInt() and 0xff) or ((this[o + 1].toInt() and 0xff) shl 8) or
        ((this[o + 2].toInt() and 0xff) shl 16) or ((this[o + 3].toInt() and 0xff) shl 24)

    companion object {
        const val SIGN = "REWIND01"
        const val TYPE_KEEP_ALIVE = 0x0000
        const val TYPE_CLOSE = 0x0001
        const val TYPE_CHALLENGE = 0x0002
        const val TYPE_AUTHENTICATION = 0x0003
        const val TYPE_REPORT = 0x0100
        const val TYPE_CONFIGURATION = 0x0900
        const val TYPE_SUBSCRIPTION = 0x0901
        const val TYPE_VOICE_HEADER = 0x0911
        const val TYPE_TERMINATOR = 0x0912
        const val TYPE_AUDIO = 0x0920
        const val TYPE_SUPER_HEADER = 0x0928
        /** Antwort des Masters auf eine Text-SMS: Byte 0 = 0 angenommen. */
        const val TYPE_TEXT_STATUS = 0x0A11
        const val SESSION_GROUP = 7
        const val SESSION_PRIVATE = 5
        const val SERVICE_SIMPLE: Byte = 0x20
        const val OPTION_SUPER_HEADER = 1
    }
}
