/*
 * Screen orientation choices, each carrying German label text.
 */
package de.telsalix.jaytrxpoc.data

enum class OrientationMode(val label: String) { AUTO("Auto (drehen)"), PORTRAIT("Hochkant"), LANDSCAPE("Quer") }
