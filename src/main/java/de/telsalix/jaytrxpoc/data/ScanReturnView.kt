package de.telsalix.jaytrxpoc.data

/**
 * Ansicht, zu der nach dem Scannen zurückgekehrt wird.
 */
enum class ScanReturnView(val label: String) {
    /**
     * label holds the display text; code refers to the constant names.
     */
    MAIN("Main"),
    LASTHEARD("Lastheard"),
    LIVE("Live-Monitor"),
}
