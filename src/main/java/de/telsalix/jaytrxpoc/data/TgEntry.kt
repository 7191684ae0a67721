/*
 * Holds one talkgroup's settings and turns lists of them into a single string and back.
 * listToString joins each entry's serialize output with ";", and listFromString splits on ";" and
 * rebuilds entries through deserialize. Only number, name, priority level and mute are written, so
 * skip, pc and ts return to their defaults after a round trip.
 */
package de.telsalix.jaytrxpoc.data

/**
 * Talkgroup-Konfigurationseintrag.
 */
data class TgEntry(
    val number: Int,
    var name  : String = "",
    var prio  : TgPrio = TgPrio.NORMAL,
    var mute  : Boolean = false,
    var skip  : Boolean = false,
    var pc    : Boolean = false,          // Privatcall
    var ts    : Int = 0                   // Timeslot
) {
    /** Anzeigename: eigener Name hat Vorrang, sonst Tgdb-Lookup */
    fun displayName(): String =
        name.ifBlank { Tgdb.nameOrEmpty(number) }

    /** Prio-Token: "tgNumber" + Suffix (+ "!" bei mute). */
    fun toToken(): String = buildString {
        // For example, number 262 with HIGH priority and mute set gives "262+!".
        append(number)
        append(prio.suffix)
        if (mute) append("!")
    }

    // ── Serialisierung für SharedPrefs ───────────────────────────────────
    // Format: "number~name~prioLevel~muteFlag" (4 Felder)
    // Trenner: ";" zwischen Einträgen, "~" zwischen Feldern

    fun serialize(): String = buildString {
        append(number)
        append("~")
        // Separator characters in the name become spaces, so "A~B" is stored as "A B" and cannot
        // add a field or split an entry.
        append(name.replace('~', ' ').replace(';', ' ').replace('|', ' '))
        append("~")
        append(prio.level)
        append("~")
        append(if (mute) 1 else 0)
    }

    companion object {

        fun deserialize(tok: String): TgEntry? {
            val parts = tok.split("~")
            // A token without a parsable number is dropped. Missing later fields fall back to
            // NORMAL priority and unmuted.
            val num = parts.getOrNull(0)?.toIntOrNull() ?: return null
            return TgEntry(
                number = num,
                name   = parts.getOrNull(1) ?: "",
                prio   = TgPrio.of(parts.getOrNull(2)?.toIntOrNull() ?: 0),
                mute   = parts.getOrNull(3) == "1",
                skip   = false,
                pc     = false,
                ts     = 0
            )
        }

        fun listFromString(s: String?): List<TgEntry> {
            // Blank segments, such as the one after a trailing ";", are skipped, as are tokens
            // that deserialize rejects.
            if (s.isNullOrEmpty()) return emptyList()
            return s.split(";")
                .map { if (it.isBlank()) null else deserialize(it) }
                .mapNotNull { it }
        }

        fun listToString(list: List<TgEntry>): String =
            list.joinToString(";") { it.serialize() }
    }
}
