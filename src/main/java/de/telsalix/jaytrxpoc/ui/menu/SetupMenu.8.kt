package de.telsalix.jaytrxpoc.ui.menu

import android.content.Context
import android.view.KeyEvent
import android.widget.LinearLayout
import de.telsalix.jaytrxpoc.data.PttMode
import de.telsalix.jaytrxpoc.data.Traffic
import de.telsalix.jaytrxpoc.ui.Theme
import java.util.Locale

// This file shows part of the class SetupMenu: the builders for the Bluetooth PTT, BLE monitor,
// power, data usage and debug log pages, the traffic and byte formatting helpers, and the
// setting cycles. The members below are declared in other parts and are used here:
// fun isOpen(): Boolean
// fun push(p: Page)
// fun render()
// fun toggle(s: String, z: Boolean, s1: String = …, function: (Boolean) -> Unit): MenuItem
// host and BITRATES are assigned in the init block of another part.
class SetupMenu(ctx: Context) : LinearLayout(ctx) {

    private val host: MenuHost
    private val pages = ArrayDeque<Page>()
    private val selStack = ArrayDeque<Int>()
    private val BITRATES: IntArray

    private fun blePttPage(): Page = Page("BLUETOOTH-PTT") {
        val s = host.state
        val items = mutableListOf<MenuItem>()
        // Jeden gemerkten Taster als Zeile (Tap = Taster-Seite).
        for ((mac, nm) in s.bleDevices()) {
            // A blank name falls back to the MAC address. Rows whose state starts with "verbunden"
            // get the connected colour.
            val bs = host.btStateOf(mac)
            items.add(MenuItem(
                nm.ifBlank { mac },
                bs,
                if (bs.startsWith("verbunden")) -12656502 else -15842,
                tappable = true,
                onEnter = { push(bleDevicePage(mac, nm)) },
            ))
        }
        val st = host.btState()
        items.add(MenuItem("Zustand", st,
            if (st.startsWith("verbunden")) -12656502 else -15842, false))
        // Enter, left and right all step forward through PttMode, wrapping after the last value,
        // and save at once.
        items.add(MenuItem("BLE-Modus", s.blePttMode.label, -7352072,
            onEnter = { cycleBleMode() },
            onLeft = { cycleBleMode() },
            onRight = { cycleBleMode() }))
        // Suche-Knopf: scannt ~8 s und zeigt dann die gefundenen BLE-Geräte.
        items.add(MenuItem(
            if (s.bleDevices().isEmpty()) "Taster suchen"
                else "+ weiteren Taster suchen",
            "BLE ~8 s scannen", -7352072,
            onEnter = { startBleScan() }))
        // Angelernte System-Taste (z.B. Kamera-Auslöser): Gerät und KEYCODE.
        val btKeyLabel = if (s.btKeyCode != 0)
            "${s.btKeyDevice} · " + KeyEvent.keyCodeToString(s.btKeyCode).removePrefix("KEYCODE_")
        else "— nicht angelernt"
        items.add(MenuItem("Kamera-Auslöser / BT-Taste", btKeyLabel,
            if (s.btKeyCode != 0) -12656502 else -7352072,
            tappable = true,
            onEnter = { bleKeyLearn() }))
        // Angelernt: Hintergrundbetrieb über die Bedienungshilfe.
        if (s.btKeyCode != 0) {
            // These rows only appear once a key is learned. btKeyCode 0 means none is learned.
            val keyOn = host.keyServiceOn()
            items.add(MenuItem(
                "Auslöser im Hintergrund",
                if (keyOn) "✓ aktiv (Bedienungshilfe)"
                    else "aus — antippen: Bedienungshilfe „JaYTrX Tasten“ einschalten",
                if (keyOn) -12656502 else -15842,
                tappable = true,
                onEnter = { host.openKeyService() }))
            items.add(MenuItem("Auslöser vergessen", "", -7362122,
                onEnter = { bleKeyForget() }))
        }
        items.add(MenuItem("Hinweis", "Taster einschalten, dann suchen", -7362122))
        items.add(MenuItem("BLE-Monitor", "Bytes ablesen", -7352072,
            onEnter = { push(bleMonitorPage()) }))
        items
    }

    private fun bleDevicePage(mac: String, name: String): Page = Page("TASTER") {
        // Forgetting the device pops this page and its selection entry together and returns to the
        // page it was opened from, because this page would otherwise still show the removed
        // device.
        listOf(
            MenuItem(name.ifBlank { mac }, mac, -7362122),
            MenuItem("Vergessen & abmelden", "", -30070, tappable = true,
                onEnter = { host.forgetBleDevice(mac); pages.removeLast(); selStack.removeLast(); render() }),
        )
    }

    private fun bleMonitorPage(): Page = Page("BLE-MONITOR") {
        val items = mutableListOf(
            MenuItem("Aktualisieren ↻", "Taster drücken, dann tippen",
                -12656502, onEnter = { render() }),
        )
        // Rows are listed in reverse, so the last one returned comes first.
        val rows = host.btMonitor()
        if (rows.isEmpty()) items.add(MenuItem("—", "noch keine Notifications", -7362122))
        else for (r in rows.asReversed()) items.add(MenuItem(r, "", -1905424, true))
        items
    }

    // ────────────────────────── Akku & Hintergrund ──────────────────────────

    private fun powerPage(): Page = Page("AKKU & HINTERGRUND") {
        val unres = host.batteryUnrestricted()
        arrayListOf(
            MenuItem("Akku-Optimierung",
                if (unres) "✓ ignoriert (optimal)" else "⚠ AN — kann trennen",
                if (unres) -12656502 else -15842, false),
            MenuItem(if (unres) "Erneut anfordern" else "▸ Jetzt ausnehmen",
                "App von Akku-Optimierung ausnehmen",
                if (unres) -7352072 else -12656502,
                info = true, tappable = true, onEnter = { host.requestBatteryExemption() }),
            MenuItem("Autostart / Akku (Hersteller)", "App-Einstellungen öffnen",
                -7352072, info = true, tappable = true, onEnter = { host.openAppSettings() }),
            MenuItem("MIUI/Xiaomi", "Autostart EIN, kein Energiesparen, in Recents sperren", -7362122, false),
            MenuItem("Samsung", "Akku: nicht ins Deep-Sleep (nie schlafende App)", -7362122, false),
            MenuItem("Hinweis", "Nur EIN Netz nutzen (WLAN ODER Mobilfunk) - Wechsel = ~10 s Aussetzer", -7362122, false),
        )
    }

    // ────────────────────────── Datenverbrauch ──────────────────────────

    /** Gesamtverbrauch kurz; leer, solange nichts gezählt ist. */
    private fun trafficShort(): String {
        // A zero or negative total gives an empty string.
        val t = Traffic.total(); return if (t <= 0) "" else fmtBytes(t)
    }

    private fun fmtBytes(b: Long): String = when {
        // Locale.US keeps the dot as decimal separator. KB are rounded to whole numbers, so 1536
        // bytes give "2 KB", while 1_572_864 bytes give "1.5 MB".
        b >= 1_048_576 -> String.format(Locale.US, "%.1f MB", b / 1_048_576.0)
        b >= 1024 -> String.format(Locale.US, "%.0f KB", b / 1024.0)
        else -> "$b B"
    }

    /** Hochgerechneter Stundenverbrauch aus der bisherigen Mittelung. */
    private fun fmtRate(bytes: Long, sinceMin: Long): String {
        // Projects the count to one hour, so 5 MB counted over 30 minutes gives 10 MB/h.
        val perHour = bytes * 60.0 / sinceMin.coerceAtLeast(1)
        return if (perHour >= 1_048_576) String.format(Locale.US, "%.0f MB/h", perHour / 1_048_576)
        else String.format(Locale.US, "%.0f KB/h", perHour / 1024)
    }

    private fun dataUsagePage(): Page = Page("DATENVERBRAUCH") {
        val t = Traffic
        val s = host.state
        // Clamped to at least one minute so the rate always has a non-zero divisor. elapsed below
        // stays unclamped, so the runtime reads 0:00 in the first minute.
        val min = (t.sinceMs() / 60000).coerceAtLeast(1)
        val elapsed = t.sinceMs() / 60000
        // Days are shown only from 1440 minutes on, so 1500 minutes give "1d 1:00".
        val dauer = String.format("%s%d:%02d",
            if (elapsed >= 1440) "${elapsed / 1440}d " else "", (elapsed % 1440) / 60, elapsed % 60)
        val items = arrayListOf(
            MenuItem("Aktualisieren ↻", "Laufzeit ${dauer}", -12656502,
                onEnter = { render() }),
            toggle("Datensparen", s.dataSaver) { b ->
                s.dataSaver = b; s.save()
                render()
            },
            MenuItem("Gesamt (App)", fmtBytes(t.total()) + " · " + fmtRate(t.total(), min),
                -15842, false, info = true, tappable = true),
        )
        // A negative device total leaves the row out. Sources with no usage are skipped further
        // down.
        t.deviceTotal().takeIf { it >= 0 }?.let {
            items.add(MenuItem("Gerät (seit Reset)", fmtBytes(it), -7362122, false))
        }
        // Quellen mit Verbrauch, absteigend sortiert.
        Traffic.Src.values().map { it to t.get(it) }.filter { it.second > 0 }
            .sortedByDescending { it.second }.forEachIndexed { _, p ->
                items.add(MenuItem(p.first.label,
                    fmtBytes(p.second) + " · " + fmtRate(p.second, min), -1905424, false))
            }
        items.add(MenuItem("▸ Zähler zurücksetzen", "", -30070, info = true,
            tappable = true, onEnter = { t.reset(); render() }))
        items
    }

    // ──────────────────────────── Debug-Log ────────────────────────────
    private fun debugLogPage(): Page = Page("DEBUG-LOG") {
        val items = arrayListOf(
            MenuItem("▸ An Entwickler senden", "mit Fehlerbericht · direkt hochladen", -12656502,
                info = true, tappable = true, onEnter = { host.sendDebugLog() }),
            MenuItem("▸ Herunterladen / Teilen", "mit Fehlerbericht · E-Mail / Chat / Datei", -7352072,
                info = true, tappable = true, onEnter = { host.shareDebugLog() }),
            MenuItem("Aktualisieren ↻", "", -7352072,
                onEnter = { render() }),
            MenuItem("Leeren", "", -30070,
                onEnter = { host.clearDebugLog(); render() }),
        )
        // Both branches show at most the last 150 lines, newest first.
        val lines = host.debugLog()
        if (lines.isEmpty()) {
            items.add(MenuItem("—", "noch keine Einträge", -7362122, false))
        } else if (Theme.isTouch) {
            // Touch: die letzten Einträge als ein mehrzeiliger Block.
            items.add(MenuItem(lines.takeLast(150).asReversed().joinToString("\n"), "",
                -1905424, false, block = true, multi = 10, wrap = 400))
        } else {
            for (l in lines.takeLast(150).asReversed())
                items.add(MenuItem(l, "", -1905424, true))
        }
        items
    }

    // ────────────────────────── Bluetooth-PTT ──────────────────────────

    private fun cycleBleMode() { val state = host.state; state.blePttMode = PttMode.values()[(state.blePttMode.ordinal + 1) % PttMode.values().size]; state.save() }

    /** Bluetooth-Taster suchen: eigene Seite, dann Ergebnisliste. */
    private fun startBleScan() {
        // This page has no items. Its object identity is what the scan callback checks later.
        val scanning = Page("SUCHE …") { emptyList<MenuItem>() }
        push(scanning)
        host.btScan { found ->
            // Nur übernehmen, wenn das Menü noch offen ist und die Suchseite oben liegt.
            isOpen() || return@btScan
            // The scan callback can arrive after the menu was closed, or after the user went back
            // or pushed another page. Only the exact Page object pushed above is popped, compared
            // by identity, so a newer page with the same title is never removed.
            if (pages.lastOrNull() !== scanning) return@btScan
            // pages and selStack are popped together, so each page keeps its saved selection in
            // step.
            pages.removeLast(); selStack.removeLast()
            // When nothing was found, the generic states are replaced by "kein Gerät gefunden",
            // and any other Bluetooth state text is shown as is.
            if (found.isEmpty()) {
                val st = host.btState()
                host.notify("Bluetooth",
                    if (st.startsWith("verbunden") || st.startsWith("kein Taster") || st.startsWith("Scan"))
                        "kein Gerät gefunden" else st)
                render()
            } else {
                push(blePttResults(found))
            }
        }
    }

    private fun blePttResults(found: List<Pair<String, String>>): Page = Page("BLE-TASTER") {
        found.map { (mac, nm) ->
            MenuItem(nm.ifBlank { mac }, mac, -7352072, tappable = true,
                onEnter = { host.addBleDevice(mac, nm); render() })
        }
    }

    /**
     * Every value other than 0 and 1 shows "Auto".
     */
    private fun audioOutLabel(v: Int) = when (v) { 0 -> "Hörer"; 1 -> "Lautsprecher"; else -> "Auto" }

    // ─────────────────────────── Audio / Codec ───────────────────────────

    private fun micSourceLabel(v: Int) = when (v) { 1 -> "Klar"; 2 -> "Roh"; else -> "Standard" }

    private fun stepBitrate(cur: Int, dir: Int): Int {
        // An unknown current bitrate is treated as index 1. Adding the size before the modulo lets
        // dir = -1 wrap: at index 0 with four entries, (0 - 1 + 4) % 4 = 3, the last entry.
        val i = BITRATES.indexOf(cur).let { if (it < 0) 1 else it }
        return BITRATES[(i + dir + BITRATES.size) % BITRATES.size]
    }

    /** Mikro-Quelle weiterschalten + live anwenden. */
    private fun cycleMicSource(delta: Int) {
        val state = host.state
        // Adding 3 keeps the result in 0..2 for a negative delta: micSource 0 with delta -1 gives
        // (0 - 1 + 3) % 3 = 2.
        state.micSource = (state.micSource + delta + 3) % 3
        state.save(); host.applyAudio()
    }

    private fun pttStyleLabel() = when (host.state.pttStyle) {
        // The label for style 1 depends on Theme.isLandscape.
        1 -> if (Theme.isLandscape) "Balken am Rand" else "Balken (nur quer)"
        2 -> "Schwebend"
        else -> "Standard"
    }

    private fun cyclePttStyle(delta: Int) {
        // The cycle order differs from the numeric values. With pttStyle 2 and delta +1, i = 1 and
        // the new style is order[2] = 1.
        val order = listOf(0, 2, 1)   // Standard → Schwebend → Balken (quer)
        val state = host.state
        // An unknown stored style counts as the first entry.
        val i = order.indexOf(state.pttStyle).coerceAtLeast(0)
        state.pttStyle = order[(i + delta + order.size) % order.size]
        state.save()
        host.applyTouchPtt(); render()
    }

}
