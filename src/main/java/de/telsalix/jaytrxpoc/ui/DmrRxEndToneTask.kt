package de.telsalix.jaytrxpoc.ui

/** DMR-RX-Ende: Endton spielen, falls aktiviert und kein TX läuft. */
internal class DmrRxEndToneTask(private val manager: UiManager): () -> Unit {
    override fun invoke() {
        // An rxEndTone of zero disables the tone; it never plays during transmission.
        if (manager.state.rxEndTone != 0 && !manager.anyTx()) manager.playRxEndTone()
    }

}
