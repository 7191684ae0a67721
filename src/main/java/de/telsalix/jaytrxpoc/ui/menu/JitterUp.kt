/*
 * Moves jitterMs one step up through AudioPageHelpers.jitterStep, then calls
 * AudioPageHelpers.refresh after the new value is stored.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

internal class JitterUp(private val state: AppState, private val menu: SetupMenu) : () -> Unit {
    override fun invoke() { state.jitterMs = AudioPageHelpers.jitterStep(state.jitterMs, 1); AudioPageHelpers.refresh(state, menu) }
}
