/*
 * Orders strings by their uppercased forms, so "abc" and "ABC" compare equal.
 */
package de.telsalix.jaytrxpoc.ui

object UiManagerRefreshListenersComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValuesBy(a, b) { it.uppercase() }
}
