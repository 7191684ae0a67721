/*
 * A zero-argument function object whose call does nothing.
 */
package de.telsalix.jaytrxpoc.ui

internal object EmptyQuickMenuAction : () -> Unit {
    override fun invoke() = Unit
}
