/*
 * Applies an update-check result: records the pending download, refreshes the menu and may show an
 * overlay.
 */
package de.telsalix.jaytrxpoc.ui

// manual: Hinweis in jedem Fall (versions-egal) — sonst genau EIN Hinweis/Overlay pro gefundener
// Zielversion; danach nur noch der Menüpunkt.
internal class CheckUpdateTask(
    private val available: Boolean,
    private val apkUrl: String,
    private val manager: UiManager,
    private val name: String,
    private val manual: Boolean
): () -> Unit {
    override fun invoke() {
        // A blank URL counts as no update even when available is true.
        if (available && apkUrl.isNotBlank()) {
            manager.pendingUpdateUrl = apkUrl
            manager.pendingUpdateName = name
            manager.menu.refresh()
            // updateHinted remembers the last announced name, so a second automatic check for the
            // same name shows nothing, while a new name shows one hint.
            if (manual || manager.updateHinted != name) {
                manager.updateHinted = name
                manager.overlay.show("UPDATE $name", "verfügbar — Menü: Update installieren", true, if (manual) 5000L else 8000L)
                if (!manual) manager.beep(28, 150)
            }
        } else if (manual) {
            manager.overlay.show("AKTUELL", "kein Update verfügbar", false, 2500)
        }
    }

}
