/*
 * Returns a fixed one-row item list that serves as a waiting placeholder.
 */
package de.telsalix.jaytrxpoc.ui.menu

internal object ScanningPlaceholder : () -> List<MenuItem> {
    override fun invoke(): List<MenuItem> =
        listOf(MenuItem("Suche Taster …", "bitte warten (8 s)", -7362122))
}
