/*
 * Opens the editor for the DMR ID with the flag argument true; an ID of 0 or below is shown as an
 * empty field, and DmrIdInput receives the text.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class DmrIdAction(private val setupMenu: SetupMenu, private val appState: AppState) : () -> Unit
{
    override operator fun invoke() = setupMenu.edit("DMR-ID (radioid.net)", if (appState.dmrId > 0) appState.dmrId.toString() else "", true, DmrIdInput(appState, setupMenu))
}
