/*
 * Tells the user why a transmission was stopped automatically, logging the reason code and then
 * showing an overlay. The overlay title and detail text are both chosen from that code, and the
 * call ends with a beep.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.DebugLog

class TxAutoStopHandler(private val reason: String, private val owner: UiManager) : () -> Unit {
    
    override fun invoke() {
        DebugLog.log("TX Auto-Stop: $reason")
        // Any reason other than "VOX", "MIC" or "MIC-STUMM" falls back to the time-limit texts.
        val why = when (reason) {
            "VOX"   -> "Stille — Sendung beendet"
            "MIC"   -> "Mikrofon noch belegt — kurz warten"
            "MIC-STUMM" -> "nur Stille — Mikrofonrecht auf \u201eimmer\" setzen"
            else    -> "Zeitlimit — Sendung beendet"
        }
        owner.overlay.show(
            when (reason) {
                "MIC"       -> "NICHT GESENDET"
                "VOX"       -> "AUTO-AUS"
                "MIC-STUMM" -> "\u26a0 MIKROFON STUMM"
                else        -> "TOT"
            }, why,
            false, 2500
        )
        owner.beep(86, 250)
    }
}
