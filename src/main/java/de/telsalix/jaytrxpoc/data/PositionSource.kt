package de.telsalix.jaytrxpoc.data

/** Quelle der Position: GPS, Netzwerk/IP oder manuell. */
enum class PositionSource(val label: String) { GPS("GPS"), NETWORK("Netzwerk/IP"), MANUAL("Manuell") }
