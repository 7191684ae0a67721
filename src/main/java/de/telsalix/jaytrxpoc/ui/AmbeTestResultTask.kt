/*
 * Holds one result string until invoked; it is assigned before the menu refresh so that refresh
 * can show it.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.DebugLog

// AMBE-Testergebnis übernehmen, loggen und Menü aktualisieren
internal class AmbeTestResultTask(private val manager: UiManager, private val res: String): () -> Unit {
    override fun invoke() {
        manager.ambeInfo = res
        DebugLog.log("AMBE-Test: $res")
        manager.refreshMenuIfOpen()
    }

}
