@file:JvmName("MsgKt")

package de.telsalix.jaytrxpoc.net

/**
 * Verarbeitet den Klartext-`monitor`-String mit optionalen '+'-Markierungen.
 *
 * Beispiel: "7100,5951+,26" → Monitor-TGs [7100, 5951, 26] in Konfig-Reihenfolge,
 * davon priorisiert (=[MonitorTgs.prio]) [5951].
 *
 * Ein '+' hinter einer TG markiert sie als "priorisiert".
 */
fun parseMonitorTgs(monitorStr: String): MonitorTgs {
    val list = mutableListOf<Int>()
    val prio = mutableMapOf<Int, Int>()
    for (tok in monitorStr.split(',')) {
        val trimmed = tok.trim()
        if (trimmed.isEmpty()) continue
        // '+'-Suffix: mehrfach zulaessig, die Anzahl ist das Prio-Level
        var core = trimmed
        var level = 0
        // Each trailing '+' adds one level, e.g. "5951++" gives TG 5951 with level 2.
        while (core.endsWith('+')) { level++; core = core.dropLast(1) }
        // Non-numeric tokens such as "+" or "abc+" are dropped.
        val tg = core.toIntOrNull() ?: continue
        list += tg
        // A repeated TG appears twice in list, and prio keeps its last level.
        prio[tg] = level
    }
    return MonitorTgs(list, prio)
}
