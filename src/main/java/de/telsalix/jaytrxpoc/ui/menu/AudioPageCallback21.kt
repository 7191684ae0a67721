package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class AudioPageCallback21(
    private val state: AppState,
    private val menu: SetupMenu
) : (Boolean) -> Unit {
    /**
     * Persists the flag, then asks the host to save the current volume.
     */
    override fun invoke(v: Boolean) { state.rememberVolume = v; state.save(); menu.host.saveVolume() }
}
