package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.dmr.DmrSession

/** TX-Pegel: Spitzenwert mit Abklingen (×0,8) in die VU-Anzeige übernehmen. */
internal class DmrTxPeakTask(private val manager: UiManager, private val lvl: Int): () -> Unit {
    override fun invoke() {
        if (!DmrSession.transmitting) return            // nur während DMR-TX anzeigen
        // Peak hold: a higher level replaces the peak, otherwise it decays, so 50 becomes 40.
        manager.txPeakDisp = maxOf(manager.meterLevel(lvl, manager.METER_GAIN_TX), (manager.txPeakDisp * 0.8f).toInt())
        manager.mainView.setVu(manager.txPeakDisp / 100f, Format.db(manager.vuToDb(manager.txPeakDisp)))
    }

}
