/*
 * Steps audioOut backward, and any result below -1 wraps to 1 (-1 becomes -2, then 1); then
 * AudioPageHelpers.refresh runs.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class AudioOutPrevious(
    private val state: AppState,
    private val menu: SetupMenu
) : () -> Unit {
    override fun invoke() { state.audioOut = state.audioOut - 1; if (state.audioOut < -1) state.audioOut = 1; AudioPageHelpers.refresh(state, menu) }
}
