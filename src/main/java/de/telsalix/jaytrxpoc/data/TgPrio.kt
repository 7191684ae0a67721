package de.telsalix.jaytrxpoc.data

/**
 * Prioritätsstufe einer Talkgroup.
 *
 * Im Token wird die Stufe als Suffix angehängt:
 *   NORMAL    → "tgNr"
 *   HIGH      → "tgNr+"
 *   VERY_HIGH → "tgNr++"
 */
enum class TgPrio(val level: Int, val suffix: String) {
    NORMAL   (0, ""),
    HIGH     (1, "+"),
    /**
     * Level is the stored value; changing it maps saved entries to NORMAL via of().
     */
    VERY_HIGH(2, "++");

    /** Nächste Stufe (zyklisch). */
    fun next(): TgPrio = when (this) {
        // Cycles NORMAL, HIGH, VERY_HIGH, back to NORMAL.
        NORMAL    -> HIGH
        HIGH      -> VERY_HIGH
        VERY_HIGH -> NORMAL
    }

    companion object {
        /** Level → TgPrio (unbekannte Werte → NORMAL) */
        fun of(level: Int): TgPrio =
            values().firstOrNull { it.level == level } ?: NORMAL
    }
}
