package de.telsalix.jaytrxpoc.hw

import android.os.Build
import android.view.KeyEvent

/**
 * Sammelpunkt fuer eine gelernte externe Hardware-Taste (Geraetename + Tastencode).
 * Waehrend des Lernens wird die naechste externe Taste an [learning] gemeldet,
 * danach meldet die gelernte Taste Druecken/Loslassen an [handler].
 */
object BtKeys {
    @Volatile var code: Int = 0                          // gelernter Tastencode
    @Volatile var handler: ((Boolean) -> Unit)? = null   // true=down / false=up
    @Volatile var learning: ((String, Int) -> Unit)? = null  // gesetzt = Lernen laeuft
    @Volatile var device: String = ""                    // gelernter Geraetename

    /** echte externe/physische Taste? (nicht virtuell, kein interner Keypad-/PMIC-Eingang) */
    fun isExternal(e: KeyEvent): Boolean {
        val d = e.device ?: return false
        if (d.isVirtual) return false
        // From Android Q the system's own external flag decides; older versions fall back to
        // excluding built-in input devices by name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return d.isExternal
        val n = d.name.lowercase()
        return !(n.contains("kpd") || n.contains("gpio") || n.contains("keypad") ||
                 n.contains("pmic") || n.contains("qpnp"))
    }

    /** true = Ereignis geschluckt. */
    fun handle(e: KeyEvent): Boolean {
        // While a learning callback is set, every external key event is swallowed, so nothing
        // reaches the app until one key has been learned.
        val l = learning
        if (l != null) {
            if (!isExternal(e)) return false
            // nur den ersten Druck (ohne Wiederholung) lernen
            if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) {
                // Learning is cleared before the callback runs, so only one key is ever learned,
                // and a callback that starts learning again is not undone.
                learning = null
                l(e.device?.name ?: "?", e.keyCode)
            }
            return true
        }
        // An empty device name or code 0 means nothing has been learned. The device name must
        // match too, so the same key code from another device passes through.
        if (device.isNotBlank() && code != 0 && e.keyCode == code && e.device?.name == device) {
            if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) {
                handler?.invoke(true)
            } else if (e.action == KeyEvent.ACTION_UP) {
                handler?.invoke(false)
            }
            return true
        }
        return false
    }
}
