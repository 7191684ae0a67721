/*
 * Holds r and calls done(r) when invoked, the same shape as MenuDoneItem.
 */
package de.telsalix.jaytrxpoc.ui

internal class MenuDoneRow(private val done: (String) -> Unit, private val r: String) : () -> Unit { override fun invoke() = done(r) }
