package de.telsalix.jaytrxpoc.ui

/** Installation fehlgeschlagen: Watchdog stoppen und den Grund anzeigen. */
internal class LaunchInstallFailed(private val m: UiManager, private val problem: String) :
    () -> Unit { override fun invoke() {
    // Together with removing the callback, this keeps the watchdog from also reporting a block.
    m.installPending = false
    m.ui.removeCallbacks(m.installWatchdog)
    m.overlay.show("INSTALLATION FEHLGESCHLAGEN", problem, false, 6000, true)
} }
