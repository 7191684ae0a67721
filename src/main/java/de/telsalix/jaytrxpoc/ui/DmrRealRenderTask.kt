package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.dmr.DmrSession

/** Bei laufendem DMR-Empfang Aktivität vermerken, dann neu zeichnen. */
internal class DmrRealRenderTask(private val manager: UiManager): () -> Unit {
    override fun invoke() {
        // Activity is noted only while DMR reception runs; rendering happens regardless.
        if (DmrSession.receiving) manager.noteActivity()
        manager.render()
    }

}
