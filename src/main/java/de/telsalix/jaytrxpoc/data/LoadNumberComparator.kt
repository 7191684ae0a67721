package de.telsalix.jaytrxpoc.data

/** Laden: Einträge nach TG-Nummer aufsteigend sortieren. */
internal class LoadNumberComparator : Comparator<TgEntry> {
    /**
     * Equal numbers compare as equal, so a stable sort keeps their input order.
     */
    override fun compare(o1: TgEntry, o2: TgEntry) = compareValues(o1.number, o2.number)
}
