/*
 * Orders strings without regard to case by comparing their uppercase forms, so "abc" and "ABC"
 * compare as 0.
 */
package de.telsalix.jaytrxpoc.ui

internal class ListenerNameOrder : Comparator<String> { override fun compare(a: String, b: String) = compareValues(a.uppercase(), b.uppercase()) }
