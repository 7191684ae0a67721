/*
 * Holds p and passes it to done only when invoked, as a no-argument task.
 */
package de.telsalix.jaytrxpoc.ui

internal class MenuDoneRelay(private val done: (String) -> Unit, private val p: String) : () -> Unit { override fun invoke() = done(p) }
