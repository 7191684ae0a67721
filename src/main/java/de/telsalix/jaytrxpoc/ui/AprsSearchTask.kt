/*
 * Applies a trimmed search term to one of two APRS filters, chosen by isMsg.
 */
package de.telsalix.jaytrxpoc.ui

internal class AprsSearchTask(private val isMsg: Boolean, private val manager: UiManager): (String) -> Unit {
    override fun invoke(term: String) {
        if (isMsg) manager.aprsMsgFilter = term.trim() else manager.aprsFilter = term.trim()
        manager.syncTouchPanel()
        // The refresh follows the filter assignment so it filters by the new term.
        if (isMsg) manager.refreshAprsMsg() else manager.refreshAprs(System.currentTimeMillis())
        manager.render()
    }

}
