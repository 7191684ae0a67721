/*
 * Opens the editor for the relink time in minutes, prefilled with dmrRelinkMin as text and the
 * flag argument true; DmrPage15Edit receives the entered text.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class DmrRelinkTimeAction(private val setupMenu: SetupMenu, private val appState: AppState) : () -> Unit
{
    override operator fun invoke() = setupMenu.edit("RelinkTime (Minuten ohne Betrieb bis zurück auf StartRef)", appState.dmrRelinkMin.toString(), true, DmrPage15Edit(appState, setupMenu))
}
