package de.telsalix.jaytrxpoc.data

/**
 * Backup-Format eines Eintrags: optional "P", Nummer, "!" bei Skip und "@ts" nur bei
 * Zeitschlitz 1 oder 2 — gleiches Format wie [SaveEntryFormatter].
 */
internal object BackupEntryFormatter : (TgEntry) -> CharSequence {
    override fun invoke(t: TgEntry) =
        (if (t.pc) "P" else "") + t.number +
            (if (t.skip) "!" else "") +
            (if (t.ts in 1..2) "@" + t.ts else "")
}
