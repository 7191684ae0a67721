/*
 * Captures a success flag and a message, then calls done with both when invoked.
 */
package de.telsalix.jaytrxpoc.ui

internal class MenuStatusDelivery49(private val done: (Boolean, String) -> Unit, private val ok: Boolean, private val msg: String) : () -> Unit { override fun invoke() = done(ok, msg) }
