package de.telsalix.jaytrxpoc

/**
 * Rückmeldungen des Funk-Clients an die Anzeige.
 */
interface RadioUi {
    fun onTalker(tg: Int, call: String, active: Boolean)
    /**
     * Optional callbacks have empty defaults; the rest must be implemented.
     */
    fun onPrioTalker(tg: Int, call: String) {}
    fun onPrioSwitch(tg: Int) {}                     // Wechsel zum Prio-TG
    // true = nur Hinweis anzeigen, nicht umschalten
    fun prioHintOnly(): Boolean = false
    // Prio-Modus: 0 = vormerken, 1 = nur Hinweis, 2 = sofort umschalten
    fun prioMode(): Int = if (prioHintOnly()) 1 else 0
    fun onQsy(tg: Int)
    fun onTgChanged(tg: Int)                         // Live-TG-/Talkgroup-Status
    fun onTx(active: Boolean)
    fun onVu(level: Int)
    fun onPrivCall(text: String)
    fun onTxAutoStop(reason: String)
    fun onConnected(clientId: Int)
    fun onDisconnected()
    fun onBlocked(text: String)
    fun onRxLevel(level: Int)
    fun log(msg: String, level: String)
}
