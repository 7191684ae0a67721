package de.telsalix.jaytrxpoc.ui.menu

/**
 * Ein einzelner Eintrag in einer Menüseite.
 *
 * switchState         → zeigt On/Off-Switch; null = kein Switch
 * onSelect            → Aktion bei Auswahl des Eintrags
 * onLeft / onRight    → Aktionen für links / rechts
 */
class MenuItem(
    val label: String,
    val value: String = "",
    val valueColor: Int = 0xFF8FA9B6.toInt(), // ValueGray
    val selectable: Boolean = true,
    val switchState: Boolean? = null,
    val stepper: Boolean = false,
    val framed: Boolean = false,
    val stacked: Boolean = false,
    val block: Boolean = false,
    val blockSize: Int = 12,
    val blockLines: Int = 6,
    val onSelect: () -> Unit = {},
    val onLeft: () -> Unit = {},
    val onRight: () -> Unit = {},
)
