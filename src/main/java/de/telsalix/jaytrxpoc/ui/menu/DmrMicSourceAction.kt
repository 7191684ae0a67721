/*
 * Steps the DMR mic source through -1, 0, 1, 2 and back to -1, then saves and redraws the menu.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class DmrMicSourceAction(private val appState: AppState, private val setupMenu: SetupMenu) : () -> Unit
{
    override operator fun invoke()
    {
        // Any value of 2 or more wraps to -1, so 2 gives -1 and 5 gives -1 as well.
        appState.dmrMicSource = if (appState.dmrMicSource >= 2) -1 else appState.dmrMicSource + 1
        appState.save()
        setupMenu.render()
    }
}
