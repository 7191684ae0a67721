package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.DebugLog

/**
 * Erkennt anhand der Dauer des Fokus-Verlusts, ob der Installer-Dialog
 * offen war (vom Nutzer beendet) oder vom Gerät blockiert wurde.
 */
internal class InstallWatchdog(private val m: UiManager) : Runnable {
    override fun run() {
        // Stops polling once the install is no longer pending, e.g. after LaunchInstallFailed.
        if (!m.installPending) return
        val now = System.currentTimeMillis()
        if (!m.activity.hasWindowFocus()) {
            // Keeps the first loss time; later unfocused polls do not move it.
            if (m.installFocusLostAt == 0L) m.installFocusLostAt = now
            m.ui.postDelayed(this, 1500) // weiter beobachten, bis der Focus zurückkehrt
            return
        }
        if (m.installFocusLostAt != 0L) {
            // Measured only if a loss was seen; otherwise the previous installFocusLostMs is used.
            m.installFocusLostMs = now - m.installFocusLostAt
            m.installFocusLostAt = 0
        }
        m.installPending = false
        // Focus lost for less than DIALOG_MIN_MS counts as blocked.
        if (m.installFocusLostMs >= m.DIALOG_MIN_MS)
            DebugLog.log("Installer: Dialog war ${m.installFocusLostMs} ms offen -> vom Nutzer beendet")
        else {
            DebugLog.log("Installer: Dialog nur ${m.installFocusLostMs} ms -> vom Gerät blockiert")
            m.installBlocked()
        }
    }
}
