/*
 * Besides the overlay and beep, it marks activity and passes the caller to notifyPrivCall, then
 * redraws last so the screen reflects all of it.
 */
package de.telsalix.jaytrxpoc.ui

/** Eingehender DMR-Einzelruf: Overlay-Notiz plus Beep. */
internal class DmrCallTask(private val manager: UiManager, private val who: String): () -> Unit {
    override fun invoke() {
        manager.noteActivity()
        manager.overlay.show("📞 DMR-EINZELRUF", "von $who", true, 3000)
        manager.beep(28, 180)
        manager.notifyPrivCall(who)
        manager.render()
    }

}
