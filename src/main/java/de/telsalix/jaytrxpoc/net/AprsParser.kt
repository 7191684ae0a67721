/*
 * Turns one text line of the form source, '>', path, ':', body into a typed packet, or returns
 * null when it is not a message or position report it can read. parse upper-cases the source call
 * and dispatches on the body's first character to parseMessage or parsePosition. parsePosition
 * then picks the uncompressed or base-91 decoder. Any exception thrown while slicing is caught in
 * parse and yields null.
 */
package de.telsalix.jaytrxpoc.net

/**
 * Minimal APRS frame parser for messages (`:CALL...:text`) and uncompressed /
 * base-91 compressed position reports (`!`, `=`, `/`, `@`). Anything it doesn't
 * understand returns null.
 */
object AprsParser {

    sealed class Packet {
        data class Message(val from: String, val to: String, val text: String, val msgNo: String?, val isAck: Boolean, val isReject: Boolean) : Packet()
        data class Position(val call: String, val lat: Double, val lon: Double, val symTable: Char, val symCode: Char, val comment: String) : Packet()
    }

    /** Parse one `SRC>DEST,PATH:BODY` line. */
    fun parse(line: String): Packet? = try {
        // The first ':' in the line must come after the first '>', so a source containing ':' is
        // rejected.
        val gt = line.indexOf('>'); val colon = line.indexOf(':')
        if (gt <= 0 || colon <= gt) null
        else {
            val src = line.substring(0, gt).trim().uppercase()
            val body = line.substring(colon + 1)
            when {
                body.isEmpty() || src.isEmpty() -> null
                body[0] == ':' -> parseMessage(src, body)
                body[0] == '!' || body[0] == '=' || body[0] == '/' || body[0] == '@' -> parsePosition(src, body)
                else -> null
            }
        }
    } catch (_: Exception) { null }

    private fun parseMessage(src: String, b: String): Packet? {
        // The addressee sits at body characters 1 to 9, padded with spaces, and character 10 must
        // be ':'; for example ':ABC      :hi' gives to ABC and text hi.
        if (b.length < 11 || b[10] != ':') return null
        val to = b.substring(1, 10).trim().uppercase()
        var text = b.substring(11)
        val low = text.lowercase()
        // Ack and reject are matched case-insensitively before any brace handling; the rest after
        // three characters is the message number, blank becomes null, and text stays empty.
        if (low.startsWith("ack")) return Packet.Message(src, to, "", text.substring(3).trim().ifBlank { null }, true, false)
        if (low.startsWith("rej")) return Packet.Message(src, to, "", text.substring(3).trim().ifBlank { null }, false, true)
        var msgNo: String? = null
        // Only the last '{' splits off the number, so earlier braces stay in the text.
        val brace = text.lastIndexOf('{')
        if (brace >= 0) { msgNo = text.substring(brace + 1).trim().ifBlank { null }; text = text.substring(0, brace) }
        return Packet.Message(src, to, text.trim(), msgNo, false, false)
    }

    private fun parsePosition(src: String, b: String): Packet? {
        // Skip timestamp if present (position starts at offset 8 for / or @)
        val off = if (b[0] == '/' || b[0] == '@') 8 else 1
        if (off >= b.length) return null
        // A digit or space at the start means the uncompressed form; any other character is taken
        // as a compressed symbol table.
        return if (b[off].isDigit() || b[off] == ' ') uncompressed(src, b, off) else compressed(src, b, off)
    }

    private fun uncompressed(src: String, p: String, i: Int): Packet? {
        // Needs 8 latitude characters, table, 9 longitude characters and code, 19 in all.
        if (p.length < i + 19) return null
        val latS = p.substring(i, i + 8); val symT = p[i + 8]
        val lonS = p.substring(i + 9, i + 18); val symC = p[i + 18]
        val comment = if (p.length > i + 19) p.substring(i + 19).trim() else ""
        val lat = dm(latS.substring(0, 2), latS.substring(2, 7), latS[7], 'S') ?: return null
        val lon = dm(lonS.substring(0, 3), lonS.substring(3, 8), lonS[8], 'W') ?: return null
        return Packet.Position(src, lat, lon, symT, symC, comment)
    }

    private fun dm(deg: String, min: String, hemi: Char, neg: Char): Double? {
        val d = deg.trim().toIntOrNull() ?: return null
        val m = min.trim().toDoubleOrNull() ?: return null
        // For example "49", "03.10", 'N' gives 49 + 3.10 / 60 = 49.05167.
        val v = d + m / 60.0
        return if (hemi.uppercaseChar() == neg) -v else v
    }

    private fun compressed(src: String, p: String, i: Int): Packet? {
        // sym-table, 4 bytes lat, 4 bytes lon, sym-code, then cs,t...
        if (p.length < i + 10) return null
        val symT = p[i]
        val latVal = base91(p, i + 1, 4) ?: return null
        val lonVal = base91(p, i + 5, 4) ?: return null
        val symC = p[i + 9]
        val lat = 90.0 - latVal / 380926.0
        val lon = -180.0 + lonVal / 190463.0
        if (lat < -90 || lat > 90 || lon < -180 || lon > 180) return null
        // The three bytes after the symbol code are skipped, so the comment starts at offset 13.
        val comment = if (p.length > i + 13) p.substring(i + 13).trim() else ""
        return Packet.Position(src, lat, lon, symT, symC, comment)
    }

    private fun base91(p: String, off: Int, n: Int): Int? {
        if (off + n > p.length) return null
        var v = 0
        for (k in 0 until n) {
            // Each character minus 33 must fall in 0..90; four digits top out at 91^4 - 1, which
            // fits in an Int.
            val c = p[off + k].code - 33
            if (c < 0 || c > 90) return null
            v = v * 91 + c
        }
        return v
    }
}
