/*
 * Returns a TgEntry's number as a Comparable, so it can serve as a sort key.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.data.TgEntry

internal object TgListNumberKey : (TgEntry) -> Comparable<*> {
    override fun invoke(it: TgEntry): Comparable<*> {
        return it.number
    }
}
