package de.telsalix.jaytrxpoc.ui

internal class DmrRxPeakTask(private val manager: UiManager, private val lvl: Int): () -> Unit {
    override fun invoke() {
        // RX-Pegel nur außerhalb von TX und nur im DMR-Modus aktualisieren
        if (manager.anyTx() || !manager.netIsDmr()) return
        // Same decay as the TX meter: with a quiet level, 60 drops to 48.
        manager.rxPeakDisp = maxOf(manager.meterLevel(lvl, manager.METER_GAIN_RX), (manager.rxPeakDisp * 0.8f).toInt())
        manager.mainView.setSMeter(manager.rxPeakDisp / 100f, Format.db(manager.vuToDb(manager.rxPeakDisp)))
    }

}
