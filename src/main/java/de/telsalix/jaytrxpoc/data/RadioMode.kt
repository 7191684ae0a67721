/*
 * Radio modes DUAL, FM and DMR, each with a German label.
 */
package de.telsalix.jaytrxpoc.data

enum class RadioMode(val label: String) { DUAL("Dual"), FM("nur Funknetz"), DMR("nur DMR") }
