/*
 * Sorts by the pc flag, false before true, so non-private entries come first.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.TgEntry

object DmrTgPcSortKey : (TgEntry) -> Comparable<*> {
    override fun invoke(it: TgEntry): Comparable<*> {
        return it.pc
    }
}
