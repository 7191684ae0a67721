/*
 * Screen saver choices, each with a German display label.
 */
package de.telsalix.jaytrxpoc.data

/**
 * Bildschirmschoner-Variante.
 */
enum class ScreenSaver(val label: String) {
    OFF("Aus"),
    CLOCK("Uhr"),
    TEXT("Text"),
    QRG("Frequenz"),
}
