/*
 * Same shape: invoking it calls done with the captured string.
 */
package de.telsalix.jaytrxpoc.ui

private class MenuResultDelivery46(private val done: (String) -> Unit, private val r: String) : () -> Unit {
                override fun invoke() = done(r)
            }
