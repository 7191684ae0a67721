package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.dmr.DmrSession

/** Eingehende DMR-SMS → Overlay-Notiz (12 s) + 1× Beep. */
internal class DmrSmsTask(private val manager: UiManager, private val src: Int, private val text: String): () -> Unit {
    override fun invoke() {
        manager.noteActivity()
        // The numeric source ID is turned into a call before display.
        val who = DmrSession.callOf(src)
        manager.overlay.show("📩 DMR-SMS · $who", text, true, 12000, true)
        if (!manager.isMuted()) manager.beep(28, 180)            // wie der DMR-Ruf-Sound; Mute wird respektiert
        manager.render()
    }
}
