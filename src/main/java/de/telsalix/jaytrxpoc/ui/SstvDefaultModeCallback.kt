/*
 * When called, passes done the mode named by the profile's canvas, or the first mode in all if
 * none matches, plus the profile.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.sstv.DrmTxProfile
import de.telsalix.jaytrxpoc.sstv.SstvMode
import de.telsalix.jaytrxpoc.sstv.SstvModes

internal class SstvDefaultModeCallback(
    private val done: (SstvMode, DrmTxProfile?) -> Unit,
    private val modes: SstvModes,
    private val profile: DrmTxProfile,
) : () -> Unit {
    override fun invoke() = done(modes .named(profile .canvas) ?: modes .all[0], profile)
}
