/*
 * Flips txDefaultDmr, saves it, has the host reapply DMR and then redraws the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class ToggleTxDefaultDmrAction(private val appState: AppState, private val setupMenu: SetupMenu) : () -> Unit
{
    override operator fun invoke()
    {
        appState.txDefaultDmr = !appState.txDefaultDmr
        appState.save()
        setupMenu.host.applyDmr()
        // Rendering comes last, so the menu shows the state after the host has applied it.
        setupMenu.render()
    }
}
