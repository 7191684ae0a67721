package de.telsalix.jaytrxpoc.data

/**
 * Bediengeste, mit der die aktive TG gewechselt wird.
 */
enum class TgChangeMode(val label: String) {
    /**
     * KNOB changes the TG with the rotary knob, SIDE with the side keys.
     */
    KNOB("Drehknopf"),
    SIDE("Seitentasten"),
}
