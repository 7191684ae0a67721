/*
 * Raises the PTT tone volume by 10 within 0..100 (95 gives 100), saves it, then plays a preview.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

private class IncreasePttToneVolume(
    private val appState: AppState,
    private val menu: SetupMenu,
) : () -> Unit {
    override fun invoke() {
        appState.pttToneVolume = (appState.pttToneVolume + 10).coerceIn(0, 100)
        appState.save()
        menu.host.previewPttTone()
    }
}
