package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class AudioPageCallback10(
    private val state: AppState,
    private val menu: SetupMenu
) : (Boolean) -> Unit {
    /**
     * Takes the toggle's value, then reapplies audio so the change is heard right away.
     */
    override fun invoke(v: Boolean) { state.platformFx = v; menu.host.applyAudio() }
}
