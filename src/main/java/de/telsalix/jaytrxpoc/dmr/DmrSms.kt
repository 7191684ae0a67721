package de.telsalix.jaytrxpoc.dmr

import de.telsalix.jaytrxpoc.DebugLog

object DmrSms {

    /** Menü-Schalter; im Betrieb false. */
    const val MENU = false

    // ── TX ───────────────────────────────────────────────────────────────────
    /** Datentyp für Text-SMS. */
    const val TYPE_TEXT = 0x0a10
    private const val FORMAT_WORD = 0x0040
    /** Byteorder beim Senden: true = UTF-16BE, false = UTF-16LE. */
    @Volatile
    var sendBe = true

    /** @return true, wenn ein nicht leerer SMS-Text erkannt wurde (auch bei Duplikat) */
    fun fromRewind(pl: ByteArray): Boolean {
        // Anything shorter than the 16-byte header cannot carry a text, so it is not reported as
        // an SMS.
        if (pl.size < 16) return false
        val src = pl.le32(4)
        val dst = pl.le32(8)
        // Length is LE16 at bytes 14..15, clamped to what follows the header: a claimed 300 with
        // 100 bytes present reads 100.
        val len = ((pl[14].toInt() and 0xFF) or ((pl[15].toInt() and 0xFF) shl 8)).coerceAtMost(pl.size - 16)
        val payload = pl.copyOfRange(16, 16 + len)

        // Byteorder raten: bei ASCII-Text ist je Zeichen ein Byte null.
        // Gezählt werden nur echte Nullbytes, getrennt nach gerader/ungerader Lage.
        // Liegen mindestens so viele an geraden Stellen, gilt UTF-16BE.
        var evenZero = 0
        var oddZero = 0
        for (i in payload.indices) {
            if (payload[i] == 0.toByte()) {
                if (i % 2 == 0) evenZero++ else oddZero++
            }
        }
        // A tie, including no zero bytes at all, counts as BE. "Hi" in BE is 00 48 00 69, with
        // zeros at 0 and 2, so evenZero=2 and oddZero=0.
        val be = evenZero >= oddZero

        // Abschließende Null-Paare auf 2-Byte-Grenze abschneiden
        val usable = (len / 2) * 2
        // An odd length drops its last byte, so 7 bytes decode as 6.
        var end = usable
        // Strips the 00 00 terminator that buildRewind appends, plus any zero padding.
        while (end >= 2 && payload[end - 2] == 0.toByte() && payload[end - 1] == 0.toByte()) end -= 2
        val s = String(payload, 0, end, if (be) Charsets.UTF_16BE else Charsets.UTF_16LE)
            .trim { it == '\u0000' || it == ' ' }

        DebugLog.log("DMR-SMS empfangen: $src → $dst, Format %04X, %d Byte, %s: \u201E%s\" [%s]"
            .format((pl[12].toInt() and 0xFF) or ((pl[13].toInt() and 0xFF) shl 8), len,
                if (be) "BE" else "LE", s, pl.joinToString(" ") { "%02X".format(it) }))

        if (s.isEmpty()) return false
        // Duplikat-Filter: Paketwiederholung derselben SMS (gleicher Sender, gleicher Text, innerhalb 15 s)
        val key = "$src|$s"
        val now = System.currentTimeMillis()
        // A duplicate still returns true but skips history and callback. lastAt is not refreshed,
        // so the 15 s run from the first accepted copy.
        if (key == lastKey && now - lastAt < 15_000L) return true
        lastKey = key
        lastAt = now
        add(Msg(incoming = true, peer = src, text = s, at = now))
        onReceived(src, s)
        return true
    }

    /** Baut den Rewind-Payload einer SMS (max. 140 Zeichen, mit Null-Abschluss). */
    fun buildRewind(src: Int, dst: Int, text: String): ByteArray {
        // Body is 2 bytes per UTF-16 unit plus the terminator: "Hi" gives 6 bytes and a 22-byte
        // packet. 140 units give at most 282 bytes, which fits LE16.
        val body = text.take(140).toByteArray(if (sendBe) Charsets.UTF_16BE else Charsets.UTF_16LE) + byteArrayOf(0, 0)
        val pl = ByteArray(16 + body.size)
        // Layout: 00 00 00 00 | src (LE32) | dst (LE32) | 40 00 | Länge (LE16) | Text
        pl.put32(0, 0)
        pl.put32(4, src)
        pl.put32(8, dst)
        // Same value as FORMAT_WORD, written little-endian.
        pl[12] = 0x40; pl[13] = 0x00
        // The length includes the 2-byte terminator.
        pl[14] = body.size.toByte(); pl[15] = (body.size shr 8).toByte()
        body.copyInto(pl, 16)
        return pl
    }

    private fun ByteArray.put32(o: Int, v: Int) {
        this[o] = v.toByte(); this[o + 1] = (v shr 8).toByte()
        this[o + 2] = (v shr 16).toByte(); this[o + 3] = (v shr 24).toByte()
    }

    /** Callback nach Empfang (Absender-ID, Text). */
    @Volatile
    var onReceived: (fromRadio: Int, text: String) -> Unit = { _, _ -> }

    private var lastKey = ""
    private var lastAt = 0L

    // ── Verlauf (nur RAM, max. 50 Einträge) ──────────────────────────────────
    data class Msg(val incoming: Boolean, val peer: Int, val text: String, val at: Long, val ok: Boolean = true)
    private val history = ArrayList<Msg>()

    fun history(): List<Msg> = synchronized(history) { history.toList() }
    private fun add(m: Msg) {
        // Trims from the front, so the oldest entries go first.
        synchronized(history) { history.add(m); while (history.size > 50) history.removeAt(0) }
    }
    fun noteSent(dst: Int, text: String, ok: Boolean) = add(Msg(false, dst, text, System.currentTimeMillis(), ok))

    /**
     * IDs with the top bit set come out as negative Int.
     */
    private fun ByteArray.le32(o: Int) = (this[o].toInt() and 0xFF) or ((this[o + 1].toInt() and 0xFF) shl 8) or
            ((this[o + 2].toInt() and 0xFF) shl 16) or ((this[o + 3].toInt() and 0xFF) shl 24)
}
