/*
 * Sorts TgEntry values by number in ascending order via compareValues; a null entry throws from
 * the !! checks.
 */
package de.telsalix.jaytrxpoc.data

import java.util.Comparator

class AppStateImportBackupJsonSortBy : Comparator<TgEntry> {
    override fun compare(
        o1: TgEntry?,
        o2: TgEntry?
    ): Int {
        return compareValues(o1!!.number, o2!!.number)
    }
}
