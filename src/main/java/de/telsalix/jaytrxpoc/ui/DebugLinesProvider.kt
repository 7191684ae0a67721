package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.DebugLog

/** Menü-Aktion: Zeilen des Debug-Logs. */
internal object DebugLinesProvider : () -> List<String> {
    /**
     * Returns the list from DebugLog as is; no filtering or copying happens here.
     */
    override fun invoke() = DebugLog.lines()
}
