/*
 * Singleton callback that does nothing when invoked, usable wherever an action is required.
 */
package de.telsalix.jaytrxpoc.ui

internal object AskUnlockNoOpAction: () -> Unit {
    override fun invoke() {
    }
}
