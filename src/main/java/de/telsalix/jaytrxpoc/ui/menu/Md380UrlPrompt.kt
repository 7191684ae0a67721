/*
 * Opens a text editor prefilled with the current md380FwUrl; when editing finishes, Md380UrlEdit
 * stores the result.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class Md380UrlPrompt(private val menu: SetupMenu, private val s: AppState) : () -> Unit {
    override fun invoke() {
        menu.edit("URL für libmd380fw", s.md380FwUrl, onDone = Md380UrlEdit(s))
    }
}
