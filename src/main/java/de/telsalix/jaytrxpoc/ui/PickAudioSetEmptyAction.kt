/*
 * A zero-argument action whose invocation has no effect.
 */
package de.telsalix.jaytrxpoc.ui

internal object PickAudioSetEmptyAction : () -> Unit {
    override fun invoke() {
        /* no-op */
    }
}
