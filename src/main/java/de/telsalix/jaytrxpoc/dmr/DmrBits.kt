package de.telsalix.jaytrxpoc.dmr

/**
 * DMR-Luftschnittstelle (ETSI TS 102 361-1): Aufbau der 264-Bit-Bursts und ihre Codes.
 *
 * Burst (MSB zuerst): Nutzdaten 0–97 | Slot-Typ/EMB-Hälfte 98–107 bzw. 108–115 | Sync oder
 * eingebettete Signalisierung 108–155 | 156–165 | Nutzdaten 166–263.
 * Sprachburst: AMBE-Frame 1 = Bit 0–71, Frame 2 = 72–107 + 156–191, Frame 3 = 192–263.
 */
object DmrBits {

    /** BS-Sync (48 Bit) für Sprache bzw. Daten. */
    const val SYNC_BS_VOICE = 0x755FD7DF75F7L
    const val SYNC_BS_DATA = 0xDFF57D75DF5DL

    private fun bit(b: ByteArray, i: Int) = (b[i shr 3].toInt() shr (7 - (i and 7))) and 1
    private fun put(b: ByteArray, i: Int, v: Int) {
        val m = 1 shl (7 - (i and 7))
        b[i shr 3] = (if (v != 0) b[i shr 3].toInt() or m else b[i shr 3].toInt() and m.inv()).toByte()
    }
    private fun putBits(b: ByteArray, at: Int, n: Int, v: Long) {
        for (i in 0 until n) put(b, at + i, ((v shr (n - 1 - i)) and 1L).toInt())
    }

    // ── AMBE-Frames im Sprachburst ───────────────────────────────────────────
    private fun ambePos(f: Int, i: Int) = when (f) { 0 -> i; 1 -> if (i < 36) 72 + i else 120 + i; else -> 192 + i }

    /** Die drei 72-Bit-Frames eines 33-Byte-Sprachbursts, je 9 Byte. */
    fun ambeGet(burst: ByteArray): Array<ByteArray> = Array(3) { f ->
        ByteArray(9).also { out -> for (i in 0 until 72) put(out, i, bit(burst, ambePos(f, i))) }
    }

    /**
     * Sprachburst [n] (0–5) des Superframes: A trägt die Sprach-Sync, B–E das eingebettete LC
     * ([emb] aus [embLcEncode], je 32 Bit), F ein leeres Fragment.
     */
    fun voiceBurst(n: Int, f1: ByteArray, f2: ByteArray, f3: ByteArray, cc: Int, emb: IntArray): ByteArray {
        val b = ByteArray(33)
        listOf(f1, f2, f3).forEachIndexed { f, fr -> for (i in 0 until 72) put(b, ambePos(f, i), bit(fr, i)) }
        if (n == 0) { putBits(b, 108, 48, SYNC_BS_VOICE); return b }
        // LCSS: 1 erstes, 3 weiteres, 2 letztes Fragment, 0 einzelnes (hier leer)
        val lcss = when (n) { 1 -> 1; 2, 3 -> 3; 4 -> 2; else -> 0 }
        val e = qr1676(((cc and 0xf) shl 3) or lcss)
        putBits(b, 108, 8, (e shr 8).toLong())
        putBits(b, 148, 8, (e and 0xff).toLong())
        if (n in 1..4) for (i in 0 until 32) put(b, 116 + i, emb[(n - 1) * 32 + i])
        return b
    }

    // ── Link Control ─────────────────────────────────────────────────────────
    /**
     * Volles LC mit RS(12,9)-Prüfbytes: FLCO (0 Gruppe, 3 Einzelruf), FID 0, Dienstoptionen 0,
     * Ziel und Quelle (je 24 Bit). Maske der Prüfbytes: Sprach-Header 0x96, Terminator 0x99.
     */
    fun lcBuild(group: Boolean, src: Int, dst: Int, header: Boolean): ByteArray {
        val lc = ByteArray(12)
        lc[0] = if (group) 0 else 3
        lc[3] = (dst shr 16).toByte(); lc[4] = (dst shr 8).toByte(); lc[5] = dst.toByte()
        lc[6] = (src shr 16).toByte(); lc[7] = (src shr 8).toByte(); lc[8] = src.toByte()
        val p = rs129(lc)
        val mask = if (header) 0x96 else 0x99
        for (i in 0 until 3) lc[9 + i] = (p[i] xor mask).toByte()
        return lc
    }

    private val gfExp = IntArray(512).also { e ->
        var x = 1
        for (i in 0 until 255) { e[i] = x; e[i + 255] = x; x = x shl 1; if (x and 0x100 != 0) x = x xor 0x11D }
    }
    private val gfLog = IntArray(256).also { l -> for (i in 0 until 255) l[gfExp[i]] = i }
    private fun gfMul(a: Int, b: Int) = if (a == 0 || b == 0) 0 else gfExp[gfLog[a] + gfLog[b]]

    /** RS(12,9) über GF(256), Generator (x+α)(x+α²)(x+α³) = x³ + 14x² + 56x + 64. */
    private fun rs129(lc: ByteArray): IntArray {
        val p = IntArray(3)
        for (i in 0 until 9) {
            val fb = (lc[i].toInt() and 0xff) xor p[0]
            p[0] = p[1] xor gfMul(fb, 14)
            p[1] = p[2] xor gfMul(fb, 56)
            p[2] = gfMul(fb, 64)
        }
        return p
    }

    // ── Eingebettetes LC (Sprachbursts B–E) ──────────────────────────────────
    private val H16_11 = arrayOf(intArrayOf(0, 1, 2, 3, 5, 7, 8), intArrayOf(1, 2, 3, 4, 6, 8, 9),
        intArrayOf(2, 3, 4, 5, 7, 9, 10), intArrayOf(0, 1, 2, 4, 6, 7, 10), intArrayOf(0, 2, 5, 6, 8, 9, 10))
    private val H15_11 = H16_11.copyOfRange(0, 4)
    private val H13_9 = arrayOf(intArrayOf(0, 1, 3, 5, 6), intArrayOf(0, 1, 2, 4, 6, 7),
        intArrayOf(0, 1, 2, 3, 5, 7, 8), intArrayOf(0, 2, 4, 5, 8))

    /** Hamming-Prüfbits in die Stellen k.. schreiben; [idx] bildet Stelle → Index in [m]. */
    private fun hamming(m: IntArray, h: Array<IntArray>, k: Int, idx: (Int) -> Int) {
        for (r in h.indices) m[idx(k + r)] = h[r].fold(0) { a, j -> a xor m[idx(j)] }
    }
    private fun hammingOk(m: IntArray, h: Array<IntArray>, k: Int, idx: (Int) -> Int) =
        h.indices.all { r -> h[r].fold(m[idx(k + r)]) { a, j -> a xor m[idx(j)] } == 0 }
    /** Einzelbitfehler korrigieren: die Stelle suchen, deren Kippen alle Prüfungen erfüllt. */
    private fun hammingFix(m: IntArray, h: Array<IntArray>, k: Int, idx: (Int) -> Int): Boolean {
        if (hammingOk(m, h, k, idx)) return true
        for (i in 0 until k + h.size) {
            m[idx(i)] = m[idx(i)] xor 1
            if (hammingOk(m, h, k, idx)) return true
            m[idx(i)] = m[idx(i)] xor 1
        }
        return false
    }

    /** Zeilen 0–6 des 8×16-Feldes: 11/11/10/10/10/10/10 LC-Bits, in Zeile 2–6 dahinter die Prüfsumme. */
    private fun embDataPos(): IntArray {
        val pos = ArrayList<Int>()
        for (r in 0 until 7) for (c in 0 until if (r < 2) 11 else 10) pos.add(r * 16 + c)
        return pos.toIntArray()
    }

    /**
     * 72 LC-Bits + 5-Bit-Prüfsumme (Bytesumme mod 31) im BPTC 8×16: Zeilen 0–6 Hamming(16,11,4),
     * Zeile 7 Spaltenparität. Ergebnis: 128 Bit in Sendereihenfolge (spaltenweise), je 32 für B–E.
     */
    fun embLcEncode(lc9: ByteArray): IntArray {
        val m = IntArray(128)
        val pos = embDataPos()
        for (i in 0 until 72) m[pos[i]] = bit(lc9, i)
        val cs = lc9.take(9).sumOf { it.toInt() and 0xff } % 31
        for (r in 2 until 7) m[r * 16 + 10] = (cs shr (6 - r)) and 1
        for (r in 0 until 7) hamming(m, H16_11, 11) { r * 16 + it }
        for (c in 0 until 16) m[112 + c] = (0 until 7).fold(0) { a, r -> a xor m[r * 16 + c] }
        return IntArray(128) { m[(it % 8) * 16 + it / 8] }
    }

    /** Umkehrung von [embLcEncode]: 9 LC-Bytes, oder null bei falscher Prüfsumme. */
    fun embLcDecode(bits: IntArray): ByteArray? {
        val m = IntArray(128)
        for (i in 0 until 128) m[(i % 8) * 16 + i / 8] = bits[i]
        for (r in 0 until 7) hammingFix(m, H16_11, 11) { r * 16 + it }
        val lc = ByteArray(9)
        val pos = embDataPos()
        for (i in 0 until 72) put(lc, i, m[pos[i]])
        var cs = 0
        for (r in 2 until 7) cs = (cs shl 1) or m[r * 16 + 10]
        return if (cs == lc.sumOf { it.toInt() and 0xff } % 31) lc else null
    }

    // ── Slot-Typ, EMB: Golay(20,8), QR(16,7,6) ──────────────────────────────
    /** Systematischer zyklischer Code [poly] (Grad [deg]) plus Gesamtparität. */
    private fun cyclic(d: Int, k: Int, poly: Int, deg: Int): Int {
        var r = d shl deg
        for (i in k + deg - 1 downTo deg) if (r and (1 shl i) != 0) r = r xor (poly shl (i - deg))
        val cw = (d shl deg) or r
        return (cw shl 1) or (Integer.bitCount(cw) and 1)
    }
    /** Golay(20,8): erweiterter Golay(24,12)-Code, um 4 verkürzt (Abstand 8). */
    fun golay2087(d: Int) = cyclic(d and 0xff, 8, 0xC75, 11)
    /** QR(16,7,6): erweiterter QR(18,9)-Code, um 2 verkürzt. */
    fun qr1676(d: Int) = cyclic(d and 0x7f, 7, 0x139, 8)
    private val golayTab = IntArray(256) { golay2087(it) }
    private val qrTab = IntArray(128) { qr1676(it) }
    /** Nächstes Codewort (korrigiert bis 3 bzw. 2 Bitfehler); Ergebnis = Datenbits. */
    fun golay2087Decode(cw: Int) = golayTab.indices.minBy { Integer.bitCount(golayTab[it] xor cw) }
    fun qr1676Decode(cw: Int) = qrTab.indices.minBy { Integer.bitCount(qrTab[it] xor cw) }

    // ── Datenburst: BPTC(196,96) ─────────────────────────────────────────────
    /** 13 Zeilen × 15 Spalten ab Index 1 (Index 0 = R3); Zeilen 0–8 Daten, 9–12 Spaltenprüfung. */
    private fun bptcEncode(info: ByteArray): IntArray {
        val m = IntArray(196)
        var k = 0
        for (r in 0 until 9) {
            for (c in (if (r == 0) 3 else 0) until 11) m[1 + r * 15 + c] = bit(info, k++)
            hamming(m, H15_11, 11) { 1 + r * 15 + it }
        }
        for (c in 0 until 15) hamming(m, H13_9, 9) { 1 + it * 15 + c }
        return m
    }

    /**
     * 33-Byte-Datenburst mit LC-Header ([dataType] 1) oder Terminator (2): BPTC(196,96) des LC,
     * verschachtelt (i·181 mod 196), Slot-Typ CC + Datentyp in Golay(20,8), BS-Daten-Sync.
     */
    fun dataBurst(group: Boolean, src: Int, dst: Int, cc: Int, dataType: Int): ByteArray {
        val m = bptcEncode(lcBuild(group, src, dst, dataType == 1))
        val b = ByteArray(33)
        for (a in 0 until 196) { val p = a * 181 % 196; put(b, if (p < 98) p else p + 68, m[a]) }
        val st = golay2087(((cc and 0xf) shl 4) or (dataType and 0xf))
        putBits(b, 98, 10, (st shr 10).toLong())
        putBits(b, 156, 10, (st and 0x3ff).toLong())
        putBits(b, 108, 48, SYNC_BS_DATA)
        return b
    }

    /** Die 12 Nutzbytes (96 Bit) eines BPTC(196,96)-Datenbursts, Einzelfehler je Zeile/Spalte korrigiert. */
    fun bptcDecode(burst: ByteArray): ByteArray {
        val m = IntArray(196)
        for (a in 0 until 196) { val p = a * 181 % 196; m[a] = bit(burst, if (p < 98) p else p + 68) }
        repeat(2) {
            for (r in 0 until 9) hammingFix(m, H15_11, 11) { 1 + r * 15 + it }
            for (c in 0 until 15) hammingFix(m, H13_9, 9) { 1 + it * 15 + c }
        }
        val out = ByteArray(12)
        var k = 0
        for (r in 0 until 9) for (c in (if (r == 0) 3 else 0) until 11) put(out, k++, m[1 + r * 15 + c])
        return out
    }

    /** Slot-Typ eines Datenbursts: CC << 4 | Datentyp. */
    fun slotType(burst: ByteArray): Int {
        var cw = 0
        for (i in 0 until 10) cw = (cw shl 1) or bit(burst, 98 + i)
        for (i in 0 until 10) cw = (cw shl 1) or bit(burst, 156 + i)
        return golay2087Decode(cw)
    }
}
