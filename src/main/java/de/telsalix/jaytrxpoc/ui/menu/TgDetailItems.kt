/*
 * Builds the detail rows for one talkgroup: name, priority, mute, QSY and delete. Every action
 * object is bound to the same TgEntry and menu, so left, right, enter and toggle events change
 * that entry.
 */
package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.TgEntry

/**
 * A blank display name is shown as "—". The priority row uses left and right to step the value and
 * enter to reset it.
 */
internal class TgDetailItems(private val tg: TgEntry, private val menu: SetupMenu) : () -> List<MenuItem> {
    override fun invoke(): List<MenuItem> = listOf(
        MenuItem("Name", tg.displayName().ifBlank { "—" }, -3151627,
            onSelect = TgRename(menu, tg)),
        MenuItem("Priorität", menu.prioLabel(tg.prio), -7352072,
            onLeft = TgPriorityDown(tg, menu), onRight = TgPriorityUp(tg, menu),
            onSelect = TgPriorityReset(tg, menu)),
        menu.toggle("Mute (nicht scannen)", tg.mute, set = TgMuteToggle(tg, menu)),
        MenuItem("▸ Als aktive TG (QSY)", "", -12656502, onSelect = TgQsy(menu, tg)),
        MenuItem("✕ TG löschen", "", -30070, onSelect = TgDelete(menu, tg)),
    )
}
