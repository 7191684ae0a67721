/*
 * Tests DmrBits and DmrSms without Android. It covers five areas: the Golay and QR codes
 * correcting bit errors, the full LC with its IDs and masked parity, a data burst that survives
 * BPTC decoding with flipped bits, a six-burst voice superframe with frames, sync and embedded LC,
 * and the Rewind SMS payload in both byte orders with repeats reported once. The two helpers count
 * bits from the most significant bit of byte 0.
 */
package de.telsalix.jaytrxpoc.dmr

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The DMR bit layouts and codes, and the Rewind SMS payload. */
class DmrBitsTest {
    /**
     * Reads n bits starting at bit index from, MSB first, into a Long. For example, bits(b, 108,
     * 48) starts at bit 4 of byte 13.
     */
    private fun bits(b: ByteArray, from: Int, n: Int) = (0 until n).fold(0L) { v, i -> (v shl 1) or ((b[(from + i) / 8].toLong() shr (7 - (from + i) % 8)) and 1) }
    /**
     * Inverts bit i: 0x80 shr (i % 8) picks it inside byte i / 8, in the same order that bits
     * reads.
     */
    private fun flip(b: ByteArray, i: Int) { b[i / 8] = (b[i / 8].toInt() xor (0x80 shr (i % 8))).toByte() }

    @Test fun codesCorrectTheirErrors() {
        for (d in 0 until 256) {
            // Each of the 256 values is encoded, and bits 19, 10 and 0 of the codeword are flipped
            // before decoding.
            val g = DmrBits.golay2087(d)
            assertEquals(d, DmrBits.golay2087Decode(g xor 0b1000_0000_0100_0000_0001))   // 3 Fehler
        }
        for (d in 0 until 128) {
            // For the 128 QR inputs, bits 15 and 0 are flipped.
            val q = DmrBits.qr1676(d)
            assertEquals(d, DmrBits.qr1676Decode(q xor 0b1000_0000_0000_0001))            // 2 Fehler
        }
        // Zwei Codewörter unterscheiden sich in mindestens 7 bzw. 6 Bit.
        assertTrue((1 until 256).minOf { Integer.bitCount(DmrBits.golay2087(it)) } >= 7)
        assertEquals(6, (1 until 128).minOf { Integer.bitCount(DmrBits.qr1676(it)) })
    }

    @Test fun fullLcCarriesIdsAndMaskedParity() {
        val h = DmrBits.lcBuild(true, 2620001, 262, true)
        assertEquals(12, h.size)
        // Bytes 1 and 2 are 0, bytes 3 to 5 hold 262 as 0x000106, and bytes 6 to 8 hold 2620001 as
        // 0x27FA61. Byte 0 is 0 here and 3 for lcBuild(false, 1, 2, true).
        assertArrayEquals(byteArrayOf(0, 0, 0, 0, 1, 6, 0x27, 0xFA.toByte(), 0x61), h.copyOf(9))
        val t = DmrBits.lcBuild(true, 2620001, 262, false)
        // The two calls differ only in the last flag, so the three parity bytes differ by 0x96 xor
        // 0x99, the xor of the two masks.
        for (i in 9 until 12) assertEquals(0x96 xor 0x99, (h[i].toInt() xor t[i].toInt()) and 0xff)
        assertEquals(3, DmrBits.lcBuild(false, 1, 2, true)[0].toInt())
        // Ein LC aus lauter Nullen hat RS-Prüfbytes 0: übrig bleibt die Maske.
        assertArrayEquals(ByteArray(3) { 0x96.toByte() }, DmrBits.lcBuild(true, 0, 0, true).copyOfRange(9, 12))
    }

    @Test fun dataBurstLayoutAndBptcRoundTrip() {
        // For the trailing arguments 1 and 2, slotType reads back 0x12.
        val b = DmrBits.dataBurst(false, 2620001, 2620002, 1, 2)
        // The 48-bit data sync occupies bits 108 to 155.
        assertEquals(DmrBits.SYNC_BS_DATA, bits(b, 108, 48))
        assertEquals(0x12, DmrBits.slotType(b))
        val lc = DmrBits.lcBuild(false, 2620001, 2620002, false)
        // The payload decodes to the LC that lcBuild gives for the same two IDs with both flags
        // false.
        assertArrayEquals(lc, DmrBits.bptcDecode(b))
        // Einzelne gekippte Bits (Nutzdaten und Slot-Typ) werden korrigiert.
        for (i in listOf(0, 40, 97, 166, 200, 263, 100, 157)) flip(b, i)
        assertArrayEquals(lc, DmrBits.bptcDecode(b))
        assertEquals(0x12, DmrBits.slotType(b))
    }

    @Test fun voiceSuperframeCarriesFramesSyncAndEmbeddedLc() {
        // Three distinct 9-byte frames, given unchanged to every burst.
        val f = Array(3) { k -> ByteArray(9) { (it * 31 + k * 7 + 1).toByte() } }
        val lc9 = DmrBits.lcBuild(true, 2620001, 91, true).copyOf(9)
        val emb = DmrBits.embLcEncode(lc9)
        val got = IntArray(128)
        for (n in 0 until 6) {
            // Each of the six bursts of a superframe must give back the same three frames.
            val b = DmrBits.voiceBurst(n, f[0], f[1], f[2], 1, emb)
            DmrBits.ambeGet(b).forEachIndexed { k, fr -> assertArrayEquals(f[k], fr) }
            // Burst 0 carries the voice sync instead of an EMB.
            if (n == 0) { assertEquals(DmrBits.SYNC_BS_VOICE, bits(b, 108, 48)); continue }
            // The 16-bit EMB is split into 8 bits at 108 and 8 at 148, with the 32 embedded LC
            // bits between them starting at 116.
            val e = DmrBits.qr1676Decode(((bits(b, 108, 8) shl 8) or bits(b, 148, 8)).toInt())
            assertEquals(1, e shr 3)                                          // CC
            // The LCSS runs 1, 3, 3, 2 over bursts 1 to 4 and is 0 for burst 5.
            assertEquals(listOf(1, 3, 3, 2, 0)[n - 1], e and 3)               // LCSS
            // Bursts 1 to 4 supply 4 × 32 = 128 embedded bits, and burst 5 must carry zeros there.
            if (n <= 4) for (i in 0 until 32) got[(n - 1) * 32 + i] = bits(b, 116 + i, 1).toInt()
            else assertEquals(0L, bits(b, 116, 32))
        }
        assertArrayEquals(lc9, DmrBits.embLcDecode(got))
        got[5] = got[5] xor 1                                                 // ein Bitfehler
        assertArrayEquals(lc9, DmrBits.embLcDecode(got))
        got[0] = got[0] xor 1; got[8] = got[8] xor 1; got[16] = got[16] xor 1 // drei in einer Zeile
        // The decoder returns null rather than a wrong LC.
        assertNull(DmrBits.embLcDecode(got))
    }

    @Test fun smsPayloadBothByteOrdersAndDuplicates() {
        val got = ArrayList<Pair<Int, String>>()
        DmrSms.onReceived = { from, text -> got.add(from to text) }
        val be = DmrSms.buildRewind(2620001, 2620002, "Hallo")
        // Byte 14 of the payload holds that 12, and the text starts at byte 17.
        assertEquals(16 + 12, be.size)
        assertArrayEquals(byteArrayOf(0x40, 0, 12, 0, 0, 'H'.code.toByte()), be.copyOfRange(12, 18))
        assertTrue(DmrSms.fromRewind(be))
        assertTrue(DmrSms.fromRewind(be))                                     // Wiederholung: nur einmal gemeldet
        DmrSms.sendBe = false
        val le = DmrSms.buildRewind(2620003, 2620002, "Grüße" + "x".repeat(200))
        DmrSms.sendBe = true
        // sendBe is restored right after the build. The 205-character text arrives cut to 140
        // characters, as the last assert shows.
        assertEquals(16 + 282, le.size)                                       // höchstens 140 Zeichen
        assertTrue(DmrSms.fromRewind(le))
        // A 15-byte buffer is refused and reports nothing.
        assertFalse(DmrSms.fromRewind(ByteArray(15)))
        // Each message is reported once despite the repeat, and the little-endian one is read as
        // well.
        assertEquals(listOf(2620001 to "Hallo", 2620003 to "Grüße" + "x".repeat(135)), got)
    }
}
