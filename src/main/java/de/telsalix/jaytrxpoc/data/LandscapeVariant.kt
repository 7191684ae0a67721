/*
 * Three landscape layout choices, each with a German display label.
 */
package de.telsalix.jaytrxpoc.data

enum class LandscapeVariant(val label: String) {
    SMALL("Klein (Info+PTT)"),
    LARGE("Groß (Doppelblock)"),
    WIDE("Breit (ohne PTT)"),
}
