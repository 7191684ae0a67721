package de.telsalix.jaytrxpoc.hw

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import de.telsalix.jaytrxpoc.DebugLog

/**
 * Empfaengt per Bedienungshilfe Tastenereignisse (onKeyEvent) und reicht sie an BtKeys weiter.
 * Aktiv sobald der Nutzer den Dienst einschaltet.
 */
class KeyService : AccessibilityService() {
    companion object {
        /** true = Bedienhilfe-Dienst laeuft. */
        @Volatile var running = false
    }

    override fun onServiceConnected() {
        running = true
        DebugLog.log("Tasten-Dienst (Bedienungshilfe) aktiv")
    }

    override fun onUnbind(intent: android.content.Intent?): Boolean {
        // Cleared on unbind. Only onServiceConnected sets it again.
        running = false
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(e: AccessibilityEvent?) {}
    override fun onInterrupt() {}
    override fun onKeyEvent(e: KeyEvent): Boolean {
        // Any exception while handling returns false, so the key goes on to the system instead of
        // being swallowed.
        return try { BtKeys.handle(e) } catch (_: Exception) { false }
    }
}
