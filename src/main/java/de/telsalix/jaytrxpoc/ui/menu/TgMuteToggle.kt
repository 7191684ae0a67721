package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.TgEntry

/** Stumm = nicht überwachen: die Monitor-Liste geht ohne diese TG an den Server. */
internal class TgMuteToggle(private val tg: TgEntry, private val menu: SetupMenu) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        tg.mute = on
        menu.host.state.save(); menu.host.sendMonitorLive()
    }
}
