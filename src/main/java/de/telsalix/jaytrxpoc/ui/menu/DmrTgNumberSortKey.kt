/*
 * Sort key that returns a talkgroup's number, so entries are ordered ascending by it.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.TgEntry

object DmrTgNumberSortKey : (TgEntry) -> Comparable<*> {
    override fun invoke(it: TgEntry): Comparable<*> { return it.number }
}
