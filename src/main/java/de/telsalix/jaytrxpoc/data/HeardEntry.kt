package de.telsalix.jaytrxpoc.data

/** Ein Eintrag der Heardlist. */
data class HeardEntry(val call: String, val name: String, val tg: Int, val at: Long, val dmr: Boolean = false)
