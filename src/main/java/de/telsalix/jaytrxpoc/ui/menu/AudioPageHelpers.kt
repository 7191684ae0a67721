package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState

/** Gemeinsame Helfer der Audio-Seite (Jitter-Schritte, Übernehmen + Neuzeichnen). */
internal object AudioPageHelpers {
    /**
     * Jitterpuffer in 20-ms-Schritten (ein Opus-Frame) von Auto (-1) über 0 bis 200 ms:
     * Auto +1 gibt 0, 0 -1 gibt Auto, 200 +1 bleibt 200.
     */
    fun jitterStep(cur: Int, dir: Int): Int {
        val v = (if (cur < 0) -20 else cur) + 20 * dir
        return if (v < 0) -1 else v.coerceAtMost(200)
    }

    /** Speichern, der laufenden Audio-Kette übergeben, Seite neu zeichnen. */
    fun refresh(state: AppState, menu: SetupMenu) {
        state.save(); menu.host.applyAudio(); menu.render()
    }
}
