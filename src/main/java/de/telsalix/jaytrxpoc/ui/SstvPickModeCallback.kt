/*
 * A zero-argument callback that passes its fixed mode and a null profile to done.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.sstv.DrmTxProfile
import de.telsalix.jaytrxpoc.sstv.SstvMode

internal class SstvPickModeCallback(
    private val done: (SstvMode, DrmTxProfile?) -> Unit,
    private val mode: SstvMode,
) : () -> Unit {
    override fun invoke() = done(mode, null)
}
