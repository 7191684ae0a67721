/*
 * Translates device key events into PocKeyListener callbacks and tells the caller whether each
 * event was consumed. handleDown() sees each press and its autorepeats, and handleUp() sees the
 * release. For #, *, emergency, menu and the T320 chat key, the first down stores a timestamp and
 * clears a fired flag. An autorepeat after 600 ms fires the long callback once; on release, the
 * long callback fires if the key was held that long and it had not fired yet, otherwise the short
 * callback fires. Other keys drop autorepeats except PTT, and the knob is rate-limited.
 */
package de.telsalix.jaytrxpoc.hw

import android.view.KeyEvent

/**
 * Geräte-Tasten → abstrakte Callbacks. Long-Press (#, *, Notruf, Chat, Menu)
 * feuert ab der Haltezeit, sonst spätestens beim Loslassen.
 */
class PocKeyHandler(private val l: PocKeyListener) {

    /**
     * Hold threshold shared by all five long-press keys, not just #.
     */
    private val LOCK_HOLD_MS = 600L

    /**
     * Each hold key has a press timestamp and a fired flag; the flag stops handleUp() from firing
     * the long callback a second time.
     */
    private var poundDownAt = 0L
    private var poundLongFired = false
    private var starDownAt = 0L
    private var starLongFired = false
    private var emergDownAt = 0L
    private var emergLongFired = false

    // T320: Chat-Taste kurz/lang
    private var chatDownAt = 0L
    private var chatLongFired = false

    private var menuDownAt = 0L
    private var menuLongFired = false
    /**
     * Shared by both knob directions, so a left step within 15 ms of a right step is dropped too.
     */
    private var knobDebounce = 0L
    private val KNOB_MIN_MS = 15L

    /**
     * A null event counts as a fresh press and resets the timer, so in that case the long press is
     * decided only in handleUp().
     */
    fun handleDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_POUND) {
            // A repeat count of 0 marks the initial press; later events are autorepeats while the
            // key is held.
            if (event == null || event.repeatCount == 0) {
                poundDownAt = System.currentTimeMillis(); poundLongFired = false
            } else if (!poundLongFired && System.currentTimeMillis() - poundDownAt >= LOCK_HOLD_MS) {
                // Fires once per hold; later repeats see the flag and do nothing.
                poundLongFired = true; l.onLockToggle()
            }
            // Both the first press and its repeats are consumed, so the system never acts on these
            // keys.
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_STAR) {
            if (event == null || event.repeatCount == 0) {
                starDownAt = System.currentTimeMillis(); starLongFired = false
            } else if (!starLongFired && System.currentTimeMillis() - starDownAt >= LOCK_HOLD_MS) {
                starLongFired = true; l.onStarLong()
            }
            return true
        }
        if (keyCode == PocKeys.EMERGENCY_KEY) {
            if (event == null || event.repeatCount == 0) {
                emergDownAt = System.currentTimeMillis(); emergLongFired = false
            } else if (!emergLongFired && System.currentTimeMillis() - emergDownAt >= LOCK_HOLD_MS) {
                emergLongFired = true; l.onEmergencyLong()
            }
            return true
        }
        // On other devices this keycode is not treated as a hold key and continues to the generic
        // handling below.
        if (PocKeys.IS_T320 && keyCode == PocKeys.T320_CHAT_KEY) {
            if (event == null || event.repeatCount == 0) {
                chatDownAt = System.currentTimeMillis(); chatLongFired = false
            } else if (!chatLongFired && System.currentTimeMillis() - chatDownAt >= LOCK_HOLD_MS) {
                chatLongFired = true; l.onChatLong()
            }
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event == null || event.repeatCount == 0) {
                menuDownAt = System.currentTimeMillis(); menuLongFired = false
            } else if (!menuLongFired && System.currentTimeMillis() - menuDownAt >= LOCK_HOLD_MS) {
                menuLongFired = true; l.onMenuLong()
            }
            return true
        }
        // Autorepeat wird verworfen, außer bei PTT.
        if (event != null && event.repeatCount > 0 && keyCode != PocKeys.PTT_KEY) return true
        return when {
            // Because PTT repeats pass the filter above, the listener gets onPttDown on every
            // autorepeat.
            keyCode == PocKeys.PTT_KEY -> { l.onPttDown(); true }
            keyCode == PocKeys.KNOB_RIGHT -> {           // debounced
                val nowRight = System.currentTimeMillis()
                // Key-down events arriving less than 15 ms after the last accepted step are
                // consumed but ignored.
                if (nowRight - knobDebounce >= KNOB_MIN_MS) { knobDebounce = nowRight; l.onKnobRight() }
                true
            }
            keyCode == PocKeys.KNOB_LEFT -> {            // debounced
                val nowLeft = System.currentTimeMillis()
                if (nowLeft - knobDebounce >= KNOB_MIN_MS) { knobDebounce = nowLeft; l.onKnobLeft() }
                true
            }
            // The listener's result decides whether the volume key reaches the system.
            keyCode == KeyEvent.KEYCODE_VOLUME_UP -> l.onVolUp()
            keyCode == KeyEvent.KEYCODE_VOLUME_DOWN -> l.onVolDown()
            keyCode == PocKeys.AUX_KEY -> { l.onAux(); true }
            keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> {
                l.onNav(keyCode); true
            }
            keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER -> {
                l.onOk(); true
            }
            keyCode == KeyEvent.KEYCODE_CALL -> { l.onGreen(); true }
            keyCode == KeyEvent.KEYCODE_BACK -> { l.onBack(); true }
            // Clear and delete keys trigger the short star action.
            keyCode == KeyEvent.KEYCODE_CLEAR || keyCode == KeyEvent.KEYCODE_DEL ||
                keyCode == KeyEvent.KEYCODE_FORWARD_DEL -> { l.onStar(); true }
            // The digit value comes from PocKeys, which also decides which keycodes count as
            // digits.
            PocKeys.isDigit(keyCode) -> {
                l.onDigit(PocKeys.digitValue(keyCode)); true
            }
            else -> false
        }
    }

    /**
     * Releases of PTT and the knob are always consumed; releases of the hold keys are consumed
     * after the short or long action runs.
     */
    fun handleUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == PocKeys.PTT_KEY) { l.onPttUp(); return true }
        // Drehknopf: Loslassen nur konsumieren
        if (keyCode == PocKeys.KNOB_RIGHT || keyCode == PocKeys.KNOB_LEFT) return true
        // Lautstärketasten: nur konsumieren, wenn volKeysStepTg() true liefert
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            return l.volKeysStepTg()
        if (keyCode == KeyEvent.KEYCODE_POUND) {
            // Example: pressed at 0 ms and released at 400 ms gives onPound. If released at 700 ms
            // with no autorepeat, onLockToggle fires here; if an autorepeat at 650 ms already
            // fired it, the release does nothing.
            if (poundLongFired || System.currentTimeMillis() - poundDownAt >= LOCK_HOLD_MS) {
                if (!poundLongFired) l.onLockToggle()     // # lang → Lock
            } else l.onPound()                            // # kurz
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_STAR) {
            if (starLongFired || System.currentTimeMillis() - starDownAt >= LOCK_HOLD_MS) {
                if (!starLongFired) l.onStarLong()        // * lang
            } else l.onStar()                             // * kurz
            return true
        }
        if (keyCode == PocKeys.EMERGENCY_KEY) {
            if (emergLongFired || System.currentTimeMillis() - emergDownAt >= LOCK_HOLD_MS) {
                if (!emergLongFired) l.onEmergencyLong()  // Notruf-Taste lang
            } else l.onEmergency()                        // Notruf-Taste kurz
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (menuLongFired || System.currentTimeMillis() - menuDownAt >= LOCK_HOLD_MS) {
                if (!menuLongFired) l.onMenuLong()        // MENU lang
            } else l.onMenu()                             // MENU kurz
            return true
        }
        // T320: kurzes Chat-Tippen → onChat, langes → onChatLong
        if (PocKeys.IS_T320 && keyCode == PocKeys.T320_CHAT_KEY) {
            if (chatLongFired || System.currentTimeMillis() - chatDownAt >= LOCK_HOLD_MS) {
                if (!chatLongFired) l.onChatLong()        // lang
            } else l.onChat()                             // kurz
            return true
        }

        // Digits, navigation and other keys are not consumed on release.
        return false
    }

    /**
     * Applies the same 15 ms rule as the inline knob branches: the timestamp is updated before the
     * action runs.
     */
    private inline fun knob(action: () -> Unit) {
        val now = System.currentTimeMillis()
        if (now - knobDebounce < KNOB_MIN_MS) return
        knobDebounce = now
        action()
    }
}
