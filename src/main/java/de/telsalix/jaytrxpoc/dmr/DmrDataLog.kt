package de.telsalix.jaytrxpoc.dmr

import de.telsalix.jaytrxpoc.DebugLog

/** Protokolliert DMR-Datenbursts (CSBK, Datenkopf, Datenblöcke), die das Netz liefert. */
object DmrDataLog {

    private fun typeName(dtype: Int) = when (dtype) {
        0 -> "PI-Header"; 3 -> "CSBK"; 4 -> "MBC-Header"; 5 -> "MBC-Fortsetzung"; 6 -> "Daten-Header"
        7 -> "Rate ½"; 8 -> "Rate ¾"; 9 -> "Idle"; 10 -> "Rate 1"; else -> "Typ $dtype"
    }

    /** [burst] = 33 Byte des DMRD-Pakets. BPTC-kodierte Typen werden als 12 Nutzbytes gezeigt. */
    fun mmdvm(src: Int, dst: Int, group: Boolean, slot: Int, stream: Int, dtype: Int, burst: ByteArray) {
        val info = if (dtype == 3 || dtype == 6 || dtype == 7) DmrBits.bptcDecode(burst) else burst
        DebugLog.log("DMR-Daten: $src → ${if (group) "TG " else ""}$dst, TS$slot, Stream %08X, %s: %s".format(
            stream, typeName(dtype), info.joinToString(" ") { "%02X".format(it) }))
    }
}
