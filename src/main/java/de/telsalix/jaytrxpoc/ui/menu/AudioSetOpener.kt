/*
 * Invoked as a menu action; builds the audio settings page and pushes it onto the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

/** Öffnet die Audio-Einstellungsseite.  */
internal class AudioSetOpener(private val menu: SetupMenu) : () -> Unit {
    override fun invoke() { menu.push(menu.audioSetPage()) }
}
