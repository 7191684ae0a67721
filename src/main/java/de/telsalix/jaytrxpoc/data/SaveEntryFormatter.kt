package de.telsalix.jaytrxpoc.data

/**
 * Speicherformat eines Eintrags: optional "P", Nummer, "!" bei Skip und "@ts" nur bei
 * Zeitschlitz 1 oder 2.
 */
internal object SaveEntryFormatter : (TgEntry) -> CharSequence {
    /**
     * The output must match BackupEntryFormatter character for character.
     */
    override fun invoke(t: TgEntry) =
        (if (t.pc) "P" else "") + t.number + (if (t.skip) "!" else "") +
            (if (t.ts in 1..2) "@" + t.ts else "")
}
