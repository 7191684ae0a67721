/*
 * Menu action that plays a test tone through RxPipeline.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.audio.RxPipeline

/** Menü-Aktion: Testton abspielen. */
internal object PlayTestToneAction : () -> Unit {
    override fun invoke() = RxPipeline.playTestTone()
}
