/*
 * Delivers a captured string to done later. MenuResultRelay creates it.
 */
package de.telsalix.jaytrxpoc.ui

internal class MenuResultDeliveryR(private val done: (String) -> Unit, private val p: String) : () -> Unit {
                override fun invoke() = done(p)
            }
