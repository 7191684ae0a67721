package de.telsalix.jaytrxpoc.vocoder

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

/**
 * Client fuer einen AMBE-Server ueber UDP.
 *
 *   Anfrage/Antwort (UDP):
 *     [0] 'a' (0x61)   Startkennzeichen
 *     [1-2] Laenge der Nutzdaten, gross-endian
 *     [3] Typ: 2=Sprachdaten (PCM), 1=Kanaldaten (AMBE), 0=Kommando
 *     [4..] Nutzdaten
 *
 *   Sprachanfrage: 0x00, 0xa0 (160 Samples), dann 320 Bytes PCM 16-bit
 *   gross-endian. Antwort darauf (Typ 1): Status 0x01, Bits pro Frame, dann die Bytes.
 *   AMBE-Anfrage: 0x01, Bits pro Frame, dann der Frame.
 *   Antwort darauf (Typ 2): Status 0x00, dann 160 PCM-Samples.
 *   Ein fuehrendes '@' in der Antwort wird entfernt.
 */
class AmbeServerVocoder(
    private val host: String,
    private val port: Int,
    initialRate: AmbeRate = AmbeRate.AMBE2450_FEC,
    private val timeoutMs: Int = 300,
) : VocoderBackend, PipelineVocoder {
    override val name = "AMBE-Server $host:$port"

    private val addr = InetAddress.getByName(host)
    private val sock = DatagramSocket().apply { soTimeout = timeoutMs }
    private var rateSet = false

    /** Rate umstellen invalidiert das gesetzte Flag, damit die Rate beim
     *  naechsten Aufruf erneut gesetzt wird. */
    override var rate: AmbeRate = initialRate
        set(v) { if (v != field) { field = v; rateSet = false } }
    private var lastAmbe = SILENCE.copyOf()
    private var lastPcm = ShortArray(160)

    // --- Health: erkennt einen Dongle der haengt, ohne Antworten ---
    @Volatile var errors = 0
        private set
    @Volatile private var sentSince = 0
    @Volatile private var gotSince = 0
    @Volatile private var deadSince = 0L  // wann nach der letzten Antwort zum ersten Mal gesendet wurde

    /** Wahr, wenn mindestens 30 Frames gesendet wurden, aber seit ueber
     *  zwei Sekunden keine einzige Antwort kam. */
    val dead: Boolean get() = sentSince >= 30 && gotSince == 0 && deadSince != 0L &&
        System.currentTimeMillis() - deadSince > 2000

    fun resetHealth() { sentSince = 0; gotSince = 0; deadSince = 0L }

    private fun strip(b: ByteArray): ByteArray =
        if (b.isNotEmpty() && b[0] == '@'.code.toByte()) b.copyOfRange(1, b.size) else b

    private fun sendRaw(type: Int, payload: ByteArray) {
        val buf = ByteArray(4 + payload.size)
        buf[0] = 'a'.code.toByte()
        // Big-endian length, so a 322-byte payload is sent as 0x01, 0x42.
        buf[1] = (payload.size shr 8).toByte()
        buf[2] = payload.size.toByte()
        buf[3] = type.toByte()
        payload.copyInto(buf, 4)
        try {
            sock.send(DatagramPacket(buf, buf.size, addr, port))
        } catch (_: Exception) {
            errors++
        }
    }

    /** Synchroner Request/Response ueber den Socket. */
    @Synchronized
    private fun exchange(type: Int, payload: ByteArray): ByteArray? {
        // Solange die RX-Pipeline laeuft, gehoert der Socket ihr.
        if (running) error("exchange() nicht im Pipeline-Betrieb")
        sendRaw(type, payload)
        return try {
            val buf = ByteArray(1024)
            val pkt = DatagramPacket(buf, buf.size)
            sock.receive(pkt)
            if (pkt.length < 4 || buf[0] != 'a'.code.toByte()) return null
            val len = ((buf[1].toInt() and 0xff) shl 8) or (buf[2].toInt() and 0xff)
            buf.copyOfRange(4, minOf(4 + len, pkt.length))
        } catch (_: Exception) {
            null
        }
    }

    private fun rateCmd(): ByteArray = when (rate) {
        AmbeRate.AMBE2450_FEC -> byteArrayOf(9, 33)
        AmbeRate.AMBE2400 -> byteArrayOf(10, 1, 48, 7, 99, 64, 0, 0, 0, 0, 0, 0, 0x48)
        AmbeRate.AMBE2450_RAW -> byteArrayOf(10, 4, 49, 7, 0x54, 0, 0, 0, 0, 0, 0, 112, 49)
        AmbeRate.AMBE7200 -> byteArrayOf(9, 34)
    }

    /** Fire-and-forget, ohne auf eine Antwort zu warten. */
    private fun sendRate() = sendRaw(0, rateCmd())

    private fun ensureRate() {
        if (!rateSet) {
            // rateSet only becomes true after a reply, so a lost command is retried on the next
            // encode or decode.
            if (exchange(0, rateCmd()) != null) rateSet = true
        }
    }

    override fun encode(pcm160: ShortArray): ByteArray {
        ensureRate()
        val resp = exchange(2, speechPayload(pcm160))?.let { strip(it) }
        // On any bad or missing reply the previous frame is returned again, starting from the
        // silence frame.
        if (resp != null && resp.size >= frameBytes + 2 && resp[0] == 1.toByte()) {
            // [0]=Status, [1]=Bits, dann der Sprach-Frame
            lastAmbe = resp.copyOfRange(2, frameBytes + 2)
        } else {
            errors++
        }
        return lastAmbe
    }

    override fun decode(ambe: ByteArray): ShortArray {
        ensureRate()
        val resp = exchange(1, channelPayload(ambe))?.let { strip(it) }
        return if (resp != null && resp.size >= 2 + 320 && resp[0] == 0.toByte()) {
            pcmOf(resp).also { lastPcm = it }
        } else {
            errors++
            lastPcm
        }
    }

    private fun speechPayload(pcm: ShortArray): ByteArray {
        val pl = ByteArray(2 + 320)
        pl[0] = 0; pl[1] = 0xa0.toByte() // 160 Samples
        for (i in 0 until 160) {
            // Each sample is split high byte first, so -2 becomes 0xFF, 0xFE; pcm must hold at
            // least 160 samples.
            pl[2 + i * 2] = (pcm[i].toInt() shr 8).toByte()
            pl[3 + i * 2] = pcm[i].toByte()
        }
        return pl
    }

    private fun channelPayload(ambe: ByteArray): ByteArray {
        val msg = ByteArray(2 + frameBytes)
        msg[0] = 1
        msg[1] = rate.bitsPerFrame.toByte()
        // A shorter frame is zero-padded to frameBytes, and a longer one is truncated.
        ambe.copyInto(msg, 2, 0, minOf(frameBytes, ambe.size))
        return msg
    }

    private fun pcmOf(body: ByteArray): ShortArray {
        val out = ShortArray(160)
        for (i in 0 until 160) {
            // Body bytes 0xFF, 0xFE are reassembled to 0xFFFE, which becomes -2 after toShort.
            out[i] = (((body[2 + i * 2].toInt() and 0xff) shl 8) or
                (body[3 + i * 2].toInt() and 0xff)).toShort()
        }
        return out
    }

    // ---------------- asynchrone Pipeline-API ----------------
    //
    // encode()/decode() oben bleiben fuer den sequentiellen Pfad. Die Pipeline
    // schickt fire-and-forget und bekommt die Antworten in FIFO-Reihenfolge
    // ueber Callbacks.

    override var onEncoded: (ByteArray) -> Unit = {}
    override var onDecoded: (ShortArray) -> Unit = {}

    private val pendingEnc = ArrayDeque<Long>()
    private val pendingDec = ArrayDeque<Long>()
    @Volatile private var running = false
    private var rxThread: Thread? = null

    /**
     * Bits are rounded up to whole bytes, so 49 bits gives (49+7)/8 = 7 and 72 bits gives 9.
     */
    private val frameBytes get() = (rate.bitsPerFrame + 7) / 8

    override fun open() {
        if (running) return
        running = true
        // Lowered from the request timeout so the receive loop wakes at least every 200 ms and
        // sees running turn false; it stays at 200 ms until closed.
        sock.soTimeout = 200 // der RX-Thread soll sich beenden koennen
        sendRate() // gleiche Rate wie der sequentielle Pfad
        rxThread = thread(name = "ambe-rx", isDaemon = true) {
            val buf = ByteArray(1024)
            while (running) {
                val pkt = DatagramPacket(buf, buf.size)
                // A timeout only re-checks running, while any other failure, such as the socket
                // being closed by close(), ends the thread.
                try { sock.receive(pkt) } catch (_: SocketTimeoutException) { continue } catch (_: Exception) { break }
                if (pkt.length < 4 || buf[0] != 'a'.code.toByte()) continue
                val len = ((buf[1].toInt() and 0xff) shl 8) or (buf[2].toInt() and 0xff)
                val type = buf[3].toInt() and 0xff
                // The length field is clamped to the bytes actually received, and a leading '@' is
                // stripped before the status byte is checked.
                val body = strip(buf.copyOfRange(4, minOf(4 + len, pkt.length)))
                when (type) {
                    1 -> { // Kanaldaten als Antwort auf Sprache: [0x01, Bits, ...Frame]
                        if (body.size >= frameBytes + 2 && body[0] == 1.toByte()) {
                            // The queued timestamp is discarded unread, so replies are matched to
                            // requests purely by FIFO order and assume the server answers in
                            // sequence.
                            synchronized(pendingEnc) { pendingEnc.removeFirstOrNull() }
                            lastAmbe = body.copyOfRange(2, frameBytes + 2)
                            onEncoded(lastAmbe)
                        }
                    }
                    2 -> { // Sprachdaten als Antwort auf AMBE: [0x00, ...PCM]
                        if (body.size >= 2 + 320 && body[0] == 0.toByte()) {
                            synchronized(pendingDec) { pendingDec.removeFirstOrNull() }
                            // Only decode replies count toward health, so dead reflects the decode
                            // path alone.
                            gotSince++
                            lastPcm = pcmOf(body)
                            onDecoded(lastPcm)
                        }
                    }
                    0 -> { // Kommando-Antwort: bestaetigt das Setzen der Rate
                        // Every rate command starts with 9 or 10, so an echo of either byte counts
                        // as confirmation.
                        if (body.isNotEmpty() && (body[0] == 9.toByte() || body[0] == 10.toByte()))
                            rateSet = true
                    }
                }
            }
        }
    }

    override fun encodeAsync(pcm160: ShortArray) {
        synchronized(pendingEnc) {
            pendingEnc.addLast(System.currentTimeMillis())
            // On overflow the oldest entry is dropped and SILENCE is delivered through the
            // callback in its place, while pendingEnc is still locked.
            if (pendingEnc.size > MAX_PENDING) { pendingEnc.removeFirst(); errors++; onEncoded(SILENCE) }
        }
        sendRaw(2, speechPayload(pcm160))
    }

    override fun decodeAsync(ambe: ByteArray) {
        // The first send after a reset or after a reply starts the two-second window that dead measures against.
        if (sentSince == 0 || gotSince > 0) { deadSince = System.currentTimeMillis(); sentSince = 0; gotSince = 0 }
        sentSince++
        synchronized(pendingDec) {
            pendingDec.addLast(System.currentTimeMillis())
            // The decode overflow works the same way, with 160 zero samples as the substitute.
            if (pendingDec.size > MAX_PENDING) { pendingDec.removeFirst(); errors++; onDecoded(ShortArray(160)) }
        }
        sendRaw(1, channelPayload(ambe))
    }

    override fun beginSession() {
        resetHealth()
        sendRate()
        // Both queues are emptied so replies from an earlier session are not counted against the
        // new one.
        synchronized(pendingEnc) { pendingEnc.clear() }
        synchronized(pendingDec) { pendingDec.clear() }
    }

    /** Abfrage '0' als Erreichbarkeitstest; liefert den Text der Antwort. */
    fun probe(): String? {
        val resp = exchange(0, byteArrayOf('0'.code.toByte())) ?: return null
        if (resp.isEmpty() || resp[0] != '0'.code.toByte()) return null
        // The text runs from after the '0' up to the first NUL or the end, so "0ABC" followed by
        // NUL yields "ABC".
        val end = resp.indexOf(0).let { if (it < 0) resp.size else it }
        return String(resp, 1, end - 1, Charsets.US_ASCII)
    }

    override fun close() {
        running = false // RX-Thread bemerkt's innerhalb 200 ms
        try { sock.close() } catch (_: Exception) {}
    }

    companion object {
        /** Max. Frames in der Warteschlange; bei Ueberlauf gibt es einen Stille-Ersatz. */
        const val MAX_PENDING = 25
        val SILENCE = byteArrayOf(-71, -24, -127, 82, 97, 115, 0, 42, 107) // AMBE-Stilleframe
    }
}
