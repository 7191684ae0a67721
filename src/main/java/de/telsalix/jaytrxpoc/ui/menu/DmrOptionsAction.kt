/*
 * Opens the editor for the DMR options text with the flag argument false; its prompt says empty
 * means automatic, and DmrOptionsInput stores the result.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class DmrOptionsAction(private val setupMenu: SetupMenu, private val appState: AppState) : () -> Unit
{
    override operator fun invoke() = setupMenu.edit("Options (DMR+/FreeDMR, leer = automatisch)", appState.dmrOptions, false, DmrOptionsInput(appState, setupMenu))
}
