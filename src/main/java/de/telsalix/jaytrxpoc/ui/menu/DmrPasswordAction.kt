/*
 * Opens the editor prefilled with the stored DMR password, flag argument false, and passes the
 * entered text to DmrPasswordInput.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class DmrPasswordAction(private val setupMenu: SetupMenu, private val appState: AppState) : () -> Unit
{
    override operator fun invoke() = setupMenu.edit("Rewind-Passwort", appState.dmrPassword, false, DmrPasswordInput(appState, setupMenu))
}
