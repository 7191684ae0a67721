package de.telsalix.jaytrxpoc.data

/** Backup-Import: nach Nummer aufsteigend sortieren. */
internal class ImportBackupNumberComparator : Comparator<TgEntry> {
    /**
     * Equal numbers compare as equal, so a stable sort keeps their input order.
     */
    override fun compare(o1: TgEntry, o2: TgEntry) = compareValues(o1.number, o2.number)
}
