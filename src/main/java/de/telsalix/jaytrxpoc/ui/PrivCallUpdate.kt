/*
 * Handles one private-call status line. The second token is taken as the event and the third as
 * the peer, normalised through niceCall. For each event it updates the manager's private-call
 * fields (privCallWaitingFor, privateCallPeer, pendingInviteFrom) and shows an overlay, ringback
 * or busy tone. Every line is logged and followed by a render, including empty lines and unknown
 * events.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.DebugLog
import de.telsalix.jaytrxpoc.audio.RingPlayer

/** Verarbeitet eine Rückmeldung zum Einzelruf. */
internal class PrivCallUpdate(
    private val text: String,
    private val manager: UiManager,
) : () -> Unit {
    override fun invoke() {
        // Tokens: [1] = Ereignis, [2] = Gegenstelle, [4] = neue TG (bei "joined")
        val tok = text.trim().split(Regex("\\s+"))
        val event = tok.getOrNull(1)?.lowercase() ?: ""
        val peer = manager.niceCall(tok.getOrNull(2) ?: "")
        DebugLog.log("PRIVCALL: $text")
        when (event) {
            "ringing" -> {                          // eigener Ruf: klingelt am Peer
                // This remembers whom we dialled, so that a later "from" can tell our own call
                // from an incoming one.
                manager.privCallWaitingFor = peer
                manager.overlay.show("📞 WARTE AUF TEILNEHMER",
                    "es klingelt bei $peer … · abbrechen mit BACK",
                    true, 0L, true)
                // Ringback plays only when the stream volume is above zero and the device is not
                // muted.
                if (manager.streamVolRatio() > 0f && !manager.isMuted())
                    RingPlayer.playRingback()
                // The pending timeout is removed before posting again, so a repeated "ringing"
                // restarts the timer instead of adding a second one.
                manager.ui.removeCallbacks(manager.ringingTimeout)
                manager.ui.postDelayed(manager.ringingTimeout, manager.RINGING_TIMEOUT_MS)
            }
            "from" -> {                             // Ruf verbunden; war es unser eigener Ruf?
                // The comparison has to happen before privCallWaitingFor is cleared on the next
                // line. A match means our own call was answered; anything else is an incoming
                // call, which rings and is announced as incoming.
                val dial = manager.privCallWaitingFor.equals(peer, ignoreCase = true)
                manager.privCallWaitingFor = ""
                manager.stopRinging(); manager.privateCallPeer = peer
                manager.forceHoldForPrivateCall()
                if (dial) { manager.overlay.show("📞 EINZELRUF", "mit $peer", true, 2500L)
                    manager.announcePrivateCall(peer, false) }
                else { manager.overlay.show("📞 EINZELRUF VON", peer, true, 4000L)
                    manager.ringPrivateCall()
                    manager.announcePrivateCall(peer, true) }
            }
            "invite" -> manager.showPrivateCallInvite(peer)
            "canceled" -> {
                // Anrufer hat abgebrochen: als verpasst vermerken, bevorzugt den gemerkten Einlader
                if (!manager.pendingInviteFrom.isBlank()) manager.missPrivateCall(manager.pendingInviteFrom)
                else if (peer.isNotBlank()) manager.missPrivateCall(peer)
            }
            "to" -> {
                // "to" marks our own call as connected. It follows the same steps as the dialled
                // branch of "from".
                manager.privCallWaitingFor = ""
                manager.stopRinging()
                manager.privateCallPeer = peer
                manager.forceHoldForPrivateCall()
                manager.overlay.show("📞 EINZELRUF", "mit $peer", true, 2500L)
                manager.announcePrivateCall(peer, false)
            }
            "joined" -> {                           // Gegenstelle im QSO, TG gewechselt
                // A missing or non-numeric fifth token gives 0. The overlay then shows the generic
                // "TG gewechselt" text instead of a TG number.
                val tg = tok.getOrNull(4)?.toIntOrNull() ?: 0
                manager.privCallReturnTg = 0
                manager.restoreModeAfterPrivateCall()
                manager.privCallWaitingFor = ""
                // All private-call fields are reset here without calling clearPrivateCall. That
                // happens because the peer has moved into a normal QSO on the new TG.
                manager.privateCallPeer = ""; manager.privateCallTg = 0
                manager.overlay.show("$peer IST IM QSO",
                    if (tg > 0) "du bist jetzt auf TG $tg" else "TG gewechselt",
                    true, 4000L)
            }
            "busy" -> { manager.clearPrivateCall("$peer ist belegt"); manager.busyTone() }
            "offline" -> manager.clearPrivateCall("$peer ist nicht verbunden")
            "failed"  -> manager.clearPrivateCall("Einzelruf nicht möglich")
            "end" -> {
                // Endet ein noch nicht angenommener eingehender Ruf, gilt er als verpasst
                if (manager.pendingInviteFrom.isNotBlank()) manager.missPrivateCall(manager.pendingInviteFrom)
                else manager.clearPrivateCall("Einzelruf beendet", manager.privateCallPeer, true)
            }
            "declined" -> {                         // keine Antwort der Gegenstelle
                // A blank peer falls back to a generic wording, so the message never has an empty
                // name.
                manager.clearPrivateCall("keine Antwort von ${peer.ifBlank { "der Gegenstelle" }}")
                manager.busyTone()
            }
            "rejected" -> {                         // die Gegenstelle hat abgelehnt
                // Like "declined", this clears the call and plays the busy tone, differing only in
                // the message text.
                manager.clearPrivateCall("${peer.ifBlank { "die Gegenstelle" }} hat abgelehnt")
                manager.busyTone()
            }
        }
        // The render runs after every line, including unknown events and lines that were ignored.
        manager.render()
    }
}
