package de.telsalix.jaytrxpoc.hw

/**
 * Called by PocKeyHandler. Long variants fire at most once per press, and the short variant is
 * then skipped.
 */
interface PocKeyListener {
    fun onPttDown()
    fun onPttUp()
    /** Lautstärketasten: true → konsumieren, false → durchreichen */
    fun onVolUp(): Boolean
    fun onVolDown(): Boolean
    /** Lautstärketasten beim Loslassen: true → konsumieren, false → durchreichen */
    fun volKeysStepTg(): Boolean
    fun onKnobRight()
    fun onKnobLeft()
    fun onAux()
    fun onOk()
    fun onStar()
    fun onStarLong()    // * lang
    fun onPound()
    fun onLockToggle()               // # lang → Tastensperre umschalten
    fun onMenu()                     // MENU kurz
    fun onMenuLong()                 // MENU lang
    fun onChat()                     // T320: Chat-Taste kurz
    fun onChatLong()                 // T320: Chat-Taste lang
    /**
     * d is always 0–9.
     */
    fun onDigit(d: Int)
    fun onEmergency()                // Notruf-Taste kurz
    fun onEmergencyLong()            // Notruf-Taste lang
    fun onGreen()
    /**
     * direction is the raw DPAD key code.
     */
    fun onNav(direction: Int)
    fun onBack()
}
