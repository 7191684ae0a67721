package de.telsalix.jaytrxpoc.data

/** Ortsdaten eines Nodes. */
data class NodeLocation(
    val location: String,
    val lat: Double,
    val lon: Double,
    val locator: String,
    val sw: String = "",
)
