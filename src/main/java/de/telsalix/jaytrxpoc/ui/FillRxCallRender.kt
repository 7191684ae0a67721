/*
 * Wraps UiManager.render as a no-argument callback that can be passed as a value.
 */
package de.telsalix.jaytrxpoc.ui

internal class FillRxCallRender(private val m: UiManager) : () -> Unit { override fun invoke() = m.render() }
