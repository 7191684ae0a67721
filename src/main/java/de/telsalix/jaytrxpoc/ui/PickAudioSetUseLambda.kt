/*
 * Holds a string and a UiManager, and on invoke forwards the string to pickAudioSetUse.
 */
package de.telsalix.jaytrxpoc.ui

internal class PickAudioSetUseLambda(
    private val n: String,
    private val manager: UiManager
) : () -> Unit {
    override fun invoke() {
        manager.pickAudioSetUse(n)
    }
}
