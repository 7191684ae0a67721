/*
 * QSY modes ALWAYS and ON_TX, each with a German label.
 */
package de.telsalix.jaytrxpoc.data

enum class QsyMode(val label: String) { ALWAYS("Immer"), ON_TX("Nur bei Aktivität") }
