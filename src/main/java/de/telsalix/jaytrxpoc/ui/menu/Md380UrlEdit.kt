/*
 * Stores the edited URL in md380FwUrl with surrounding whitespace trimmed, then saves.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class Md380UrlEdit(private val s: AppState) : (String) -> Unit {
    override fun invoke(url: String) { s.md380FwUrl = url.trim(); s.save() }
}
