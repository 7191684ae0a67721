package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.audio.RxPipeline

/**
 * Wraps RxPipeline.playTestTone as a () -> Unit so it can be passed as a plain callback.
 */
internal object PlayTestTone : () -> Unit {
    override fun invoke() = RxPipeline.playTestTone()
}
