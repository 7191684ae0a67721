/*
 * Switch callback that writes the passed enabled flag straight into appState.buddyOnlineBeep.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

class BuddyOnlineBeepToggle(private val appState: AppState) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        appState.buddyOnlineBeep = enabled
    }
}
