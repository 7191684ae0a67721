/*
 * Raises the TTS rate by 10 within 50..200 (195 gives 200), saves, then previews an announcement.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

private class IncreaseTtsRate(
    private val appState: AppState,
    private val menu: SetupMenu,
) : () -> Unit {
    override fun invoke() {
        appState.ttsRate = (appState.ttsRate + 10).coerceIn(50, 200)
        appState.save()
        menu.host.previewAnnounce()
    }
}
