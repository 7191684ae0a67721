/*
 * Reports the talkgroup name load in an overlay, then refreshes the menu and redraws.
 */
package de.telsalix.jaytrxpoc.ui

/** UI-Update nach dem Laden der Namensliste (n Einträge, 0 = Fehler). */
internal class ShowTalkgroupNamesAction(
    private val manager: UiManager,
    private val n: Int,
) : () -> Unit {
    override fun invoke() {
        // Positive n selects the success texts and flag; zero or a negative n shows the failure
        // text.
        manager.overlay.show(
            if (n > 0) "TG-NAMEN AKTUELL" else "TG-NAMEN",
            if (n > 0) "$n Einträge geladen" else "Server nicht erreichbar",
            n > 0, 2200L,
        )
        manager.menu.refresh()
        manager.render()
    }
}
