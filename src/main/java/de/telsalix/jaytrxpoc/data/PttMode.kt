/*
 * Push-to-talk modes HOLD and TOGGLE, each with a German label.
 */
package de.telsalix.jaytrxpoc.data

enum class PttMode(val label: String) { HOLD("Halten"), TOGGLE("Umschalten") }
