/*
 * Renders an entry as its number directly followed by its prio suffix.
 */
package de.telsalix.jaytrxpoc.data

internal object MonitorEntryFormatter : (TgEntry) -> CharSequence {
    override fun invoke(t: TgEntry) = t.number.toString() + t.prio.suffix
}
