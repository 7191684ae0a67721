package de.telsalix.jaytrxpoc.ui

internal class TgNamesStatus(private val manager: UiManager, private val n: Int) : () -> Unit { override fun invoke() {
            // n of zero or less counts as a failed load: not green, server-unreachable text.
            manager.overlay.show(
                if (n > 0) "TG-NAMEN AKTUELL" else "TG-NAMEN",
                if (n > 0) "$n Einträge geladen" else "Server nicht erreichbar",
                green = n > 0, autoHideMs = 2_200)
            manager.menu.refresh(); manager.render() } }
