package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.NetworkProfile

/** Neuer Reflektor-Host eines Profils (getrimmt), dann speichern. */
class HostEditCallback(
    private val profile: NetworkProfile,
    private val menu: SetupMenu
) : (String) -> Unit {
    override fun invoke(v: String) {
        profile.host = v.trim()
        menu.host.state.save()
    }
}
