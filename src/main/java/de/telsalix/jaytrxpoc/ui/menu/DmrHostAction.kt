/*
 * Opens the menu's text editor prefilled with the stored DMR host, with the flag argument false,
 * and hands the entered text to DmrHostInput.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class DmrHostAction(private val setupMenu: SetupMenu, private val appState: AppState) : () -> Unit
{
    override operator fun invoke() = setupMenu.edit("Master (Adresse)", appState.dmrHost, false, DmrHostInput(appState, setupMenu))
}
