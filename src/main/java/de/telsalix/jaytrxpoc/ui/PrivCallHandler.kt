/*
 * Parses one whitespace-separated private-call status line and updates UiManager's private-call
 * state from it. Field 1 chooses the branch, field 2 is the peer callsign, and field 4 is read as
 * a talk group only for "joined". The branches share the owner fields privCallWaitingFor and
 * privateCallPeer. A "ringing" event stores the callsign, so a later "from" from that same station
 * counts as the answer rather than a new incoming call. Every line, matched or not, ends in a
 * render.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.DebugLog
import de.telsalix.jaytrxpoc.audio.RingPlayer

class PrivCallHandler(private val text: String, private val owner: UiManager) : () -> Unit {
    
    override fun invoke() {
        // Felder: [1] Status, [2] Rufzeichen, [4] TG (bei "joined")
        val f = text.trim().split(Regex("\\s+"))
        // A missing field becomes an empty string, so a short line matches no branch and only
        // renders. Status is lowercased, so letter case in the event name does not matter.
        val status = f.getOrNull(1)?.lowercase() ?: ""
        val callsign = f.getOrNull(2)?.uppercase() ?: ""
        DebugLog.log("PRIVCALL: $text")
        when (status) {
            "to" -> { // Einzelruf mit der Gegenstelle steht
                owner.privCallWaitingFor = ""
                owner.stopRinging()
                owner.privateCallPeer = callsign
                owner.forceHoldForPrivateCall()
                owner.overlay.show("📞 EINZELRUF", "mit $callsign", true, 2500)
                owner.announcePrivateCall(callsign, false)
            }
            "from" -> { // Einzelruf von der Gegenstelle
                // This comparison has to run before privCallWaitingFor is cleared on the next
                // line; clearing it first would send every "from" into the incoming-ring branch.
                val ringing = owner.privCallWaitingFor.equals(callsign, ignoreCase = true)
                owner.privCallWaitingFor = ""
                owner.stopRinging()
                owner.privateCallPeer = callsign
                owner.forceHoldForPrivateCall()
                if (ringing) { // auf genau diese Station haben wir gewartet
                    owner.overlay.show("📞 EINZELRUF", "mit $callsign", true, 2500)
                    owner.announcePrivateCall(callsign, false)
                } else { // eingehender Ruf: klingeln
                    owner.overlay.show("📞 EINZELRUF VON", callsign, true, 4000)
                    owner.ringPrivateCall()
                    owner.announcePrivateCall(callsign, true)
                }
            }
            "ringing" -> { // unser Ruf klingelt bei der Gegenstelle
                owner.privCallWaitingFor = callsign
                owner.overlay.show("📞 WARTE AUF TEILNEHMER", "es klingelt bei $callsign … · abbrechen mit BACK", true, 0, true)
                // Ringback sounds only when stream volume is above zero and the app is not muted.
                if (owner.streamVolRatio() > 0f && !owner.isMuted()) RingPlayer.playRingback()
                // Removing the pending timeout first means a repeated "ringing" restarts the timer
                // rather than queueing a second one.
                owner.ui.removeCallbacks(owner.ringingTimeout)
                owner.ui.postDelayed(owner.ringingTimeout, owner.RINGING_TIMEOUT_MS) // es muss sich von selbst aufräumen
            }
            "canceled" -> { // Ruf vor dem Abnehmen zurückgezogen — verpasster Einzelruf
                // A pending invite's sender takes precedence over the line's callsign; if both are
                // blank, nothing is recorded.
                if (owner.pendingInviteFrom.isNotBlank()) owner.missPrivateCall(owner.pendingInviteFrom)
                else if (callsign.isNotBlank()) owner.missPrivateCall(callsign)
            }
            "joined" -> { // Gegenstelle ist im QSO, Einzelruf ist damit aufgelöst
                // A missing or non-numeric field 4 yields 0, which selects the generic "TG
                // gewechselt" text in the overlay below.
                val newTg = f.getOrNull(4)?.toIntOrNull() ?: 0
                owner.privCallReturnTg = 0
                owner.restoreModeAfterPrivateCall()
                owner.privCallWaitingFor = ""
                owner.privateCallPeer = ""
                owner.privateCallTg = 0
                owner.overlay.show("$callsign IST IM QSO", if (newTg > 0) "du bist jetzt auf TG $newTg" else "TG gewechselt", true, 4000)
            }
            "invite" -> { // Einladung einer anderen Station
                owner.showPrivateCallInvite(callsign)
            }
            "end" -> { // reguläre Auflösung
                // A still-pending invite turns the end into a missed call, matching the "canceled"
                // precedence; otherwise the current peer is cleared.
                if (owner.pendingInviteFrom.isNotBlank()) {
                    owner.missPrivateCall(owner.pendingInviteFrom)
                } else {
                    owner.clearPrivateCall("Einzelruf beendet", owner.privateCallPeer, true)
                }
            }
            "declined" -> { // keine Antwort der Gegenstelle
                owner.clearPrivateCall("keine Antwort von ${callsign.ifBlank { "der Gegenstelle" }}")
                owner.busyTone()
            }
            "rejected" -> { // Gegenstelle hat abgelehnt
                owner.clearPrivateCall("${callsign.ifBlank { "die Gegenstelle" }} hat abgelehnt")
                owner.busyTone()
            }
            "busy" -> {
                owner.clearPrivateCall("$callsign ist belegt")
                owner.busyTone()
            }
            "offline" -> { // Gegenstelle nicht verbunden
                owner.clearPrivateCall("$callsign ist nicht verbunden")
            }
            "failed" -> { // Einzelruf gescheitert
                owner.clearPrivateCall("Einzelruf nicht möglich")
            }
        }
        // Runs after every event, including statuses that no branch matches.
        owner.render()
    }
}
