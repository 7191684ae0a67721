/*
 * Clears updateBusy either way, then passes dest to launchInstall on success or shows a 3.5-second
 * error overlay.
 */
package de.telsalix.jaytrxpoc.ui

import java.io.File

/** Download-Ergebnis: Overlay zu, dann der Install-Dialog — sonst Fehlermeldung. */
internal class InstallUpdateDone(private val m: UiManager, private val ok: Boolean, private val dest: File) :
    () -> Unit { override fun invoke() {
    m.updateBusy = false
    if (ok) { m.overlay.hide(); m.launchInstall(dest) }
    else m.overlay.show("FEHLER", "Download fehlgeschlagen", false, 3500)
} }
