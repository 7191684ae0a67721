package de.telsalix.jaytrxpoc

/**
 * Prozess-lokaler Funk-Zustand, geteilt zwischen Activity und Dienst.
 */
object RadioSession {

    // true, wenn die Verbindung bewusst beendet wird
    @Volatile var closing = false

    // der aktuelle RadioController (oder null)
    @Volatile var controller: RadioController? = null

    // laufender Telefonanruf; schaltet den Controller stumm bzw. wieder frei
    @Volatile var phoneCallActive: Boolean = false
        set(v) {
            // Stored first, then forwarded to FM and DMR; with no controller FM keeps only the flag.
            field = v
            controller?.setCallMuted(v)
            de.telsalix.jaytrxpoc.dmr.DmrSession.callMuted = v
        }
}
