/*
 * Raises the TTS volume by 10 within 0..100 (95 gives 100), saves it, then previews an
 * announcement.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

private class IncreaseTtsVolume(
    private val appState: AppState,
    private val menu: SetupMenu,
) : () -> Unit {
    override fun invoke() {
        appState.ttsVolume = (appState.ttsVolume + 10).coerceIn(0, 100)
        appState.save()
        menu.host.previewAnnounce()
    }
}
