/*
 * Opens a text editor for the CW end-of-receive code; the entry is trimmed, uppercased and saved,
 * then the end tone is previewed.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

private class EditRxEndCw(
    private val menu: SetupMenu,
    private val appState: AppState,
) : () -> Unit {
    override fun invoke() = menu.edit(
        "CW-Zeichen/Kürzel", appState.rxEndCw,
    ) {
        appState.rxEndCw = it.trim().uppercase()
        appState.save()
        menu.host.previewRxEndTone()
    }
}
