package de.telsalix.jaytrxpoc.ui.menu

import android.content.Context
import android.widget.LinearLayout
import de.telsalix.jaytrxpoc.audio.RingPlayer
import de.telsalix.jaytrxpoc.data.CallNames
import de.telsalix.jaytrxpoc.data.LandscapeVariant
import de.telsalix.jaytrxpoc.data.OrientationMode
import de.telsalix.jaytrxpoc.data.PttMode
import de.telsalix.jaytrxpoc.data.QsyMode
import de.telsalix.jaytrxpoc.data.ScanReturnView
import de.telsalix.jaytrxpoc.data.ScreenSaver
import de.telsalix.jaytrxpoc.data.TgChangeMode
import de.telsalix.jaytrxpoc.data.TgEntry
import de.telsalix.jaytrxpoc.data.TgPrio
import de.telsalix.jaytrxpoc.data.Tgdb
import de.telsalix.jaytrxpoc.ui.Theme

class SetupMenu(context: Context) : LinearLayout(context) {

    val host: MenuHost

    // ---- Fehlerbericht-Maske ------------------------------------------
    val reportCats: List<String>
    /** Kategorie-Index, negativ = nicht gewählt. */
    var reportCat: Int
    var reportText: String
    /** Mindestlänge der Beschreibung im Fehlerbericht. */
    val REPORT_MIN: Int

    // ---- Sprecher-Liste Benachrichtigungen -----------------------------
    private val talkerModes: List<String>

    companion object {
        private class Resume(
            val steps: List<Pair<Int, String>>,
            val titles: List<String>,
            val sel: Int,
        )
    }

    fun cycleScreenSaver(delta: Int) {
        val s = host.state
        val all = ScreenSaver.values()
        // Adding all.size before % keeps the index non-negative for delta = -1. Example: ordinal
        // 0, delta -1, three values gives (0 - 1 + 3) % 3 = 2. Deltas below -all.size would still
        // go negative.
        s.screenSaver = all[(s.screenSaver.ordinal + delta + all.size) % all.size]
        s.save()
    }

    /**
     * Example: 1500 ms gives "1,5 s"; zero or negative values read "sofort".
     */
    private fun pttDelayLabel(ms: Int) = if (ms <= 0) "sofort" else "${"%.1f".format(ms / 1000.0).replace('.', ',')} s"
    /**
     * Only steps forward; after the last mode it wraps to the first.
     */
    fun cyclePttMode() { val s = host.state; val all = PttMode.values(); s.pttMode = all[(s.pttMode.ordinal + 1) % all.size]; s.save(); host.applyPttMode() }
    /** Tastenton durchschalten mit Vorschau. */
    fun cyclePttTone(delta: Int) {
        val s = host.state
        val order = s.pttToneOrder
        // indexOf gives -1 when the stored tone is not in the order list; coercing to 0 makes the
        // step start from the first entry. An empty order list makes the % below throw.
        val i = order.indexOf(s.pttTone).coerceAtLeast(0)
        s.pttTone = order[(i + delta + order.size) % order.size]
        s.save()
        host.previewPttTone()
    }
    /**
     * Values stay in 0..3, and the +4 keeps a delta of -1 from going negative (0 - 1 + 4 = 3).
     */
    fun cycleRxEndTone(delta: Int) { val s = host.state; s.rxEndTone = (s.rxEndTone + delta + 4) % 4; s.save(); host.previewRxEndTone() }
    fun cycleScanReturn(delta: Int) { val s = host.state; val a = ScanReturnView.values(); s.scanReturnView = a[(s.scanReturnView.ordinal + delta + a.size) % a.size]; s.save(); host.applyScanView() }
    fun cycleQsyMode(delta: Int) { val s = host.state; val a = QsyMode.values(); s.qsyFollowMode = a[(s.qsyFollowMode.ordinal + delta + a.size) % a.size]; s.save() }
    fun cycleScoHold(delta: Int) {
        val s = host.state
        val order = intArrayOf(0, 30, -1)
        // A stored value outside 0, 30, -1 is treated like index 0, so the next step lands on 30
        // (delta 1) or -1 (delta -1).
        val i = order.indexOf(s.btScoHold).coerceAtLeast(0)
        s.btScoHold = order[(i + delta + order.size) % order.size]
        s.save()
        host.applyAudio()
        render()
    }

    fun cycleOrientation(delta: Int) {
        val s = host.state
        val all = OrientationMode.values()
        s.orientationMode = all[(s.orientationMode.ordinal + delta + all.size) % all.size]
        s.save()
        render()   // Zeile neu aufziehen
        host.applyOrientation()
    }

    fun cycleLandscapeVariant(delta: Int) {
        val s = host.state
        val v = LandscapeVariant.values()
        s.landscapeVariant = v[(s.landscapeVariant.ordinal + delta + v.size) % v.size]
        s.save()
        host.applyOrientation()
    }

    fun toggleTgMode() {
        val s = host.state
        // Any mode other than KNOB switches to KNOB.
        s.tgChangeMode = if (s.tgChangeMode == TgChangeMode.KNOB) TgChangeMode.SIDE else TgChangeMode.KNOB
        s.save()
    }

    /** TG-Liste des aktiven Netzes, dazu die Prio je Betriebsart und die Live-Sperren. */
    fun tgPage(): Page {
        // Without an active net the title ends in an empty name.
        val net = host.state.active?.name ?: ""
        return Page("TG · $net", {
            val items = host.state.tgs.map { tg ->
                val prio = tg.prio.suffix + if (tg.mute) " ⏸" else ""
                // Without a name only the prio suffix and mute mark are shown, and "—" when both
                // are empty.
                val name = if (tg.displayName().isNotBlank()) "${tg.displayName()}$prio" else prio
                MenuItem("TG ${tg.number}", name.ifBlank { "—" },
                    if (tg.mute) 0xFF8FA9B6.toInt() else 0xFFFFC21E.toInt(),
                    onTap = { host.pagePush(tgDetailPage(tg)) })
            } + MenuItem("+ TG hinzufügen", "", 0xFF8FD0F8.toInt(), onTap = {
                host.pagePush(newTgPage())
            })
            val s = host.state
            // Reihenfolge beim Durchschalten: nach Durchgang → sofort → nur Hinweis
            val order = intArrayOf(0, 2, 1)
            fun prioLabel(p: Int) = when (p) {
                1 -> "nur Hinweis"
                2 -> "sofort"
                else -> "nach Durchgang"
            }
            fun prioColor(p: Int) = when (p) {
                1 -> 0xFF8FA9B6.toInt()
                2 -> 0xFFFFC21E.toInt()
                else -> 0xFF3EE08A.toInt()
            }
            // Steps through 0 → 2 → 1 → 0, with unknown values counted as index 0. Example: v 2, d
            // 1 gives index (1 + 1) % 3 = 2, which is 1; v 0, d -1 gives index 2, which is 1.
            fun step(v: Int, d: Int) = order[(order.indexOf(v).coerceAtLeast(0) + d + order.size) % order.size]
            // The taps call get() again instead of reusing the value shown, so each step starts
            // from the current setting. Each change is saved and the page is redrawn.
            fun prioItem(label: String, get: () -> Int, set: (Int) -> Unit) =
                MenuItem(label, prioLabel(get()), prioColor(get()),
                    onTap = { set(step(get(), 1)); s.save(); render() },
                    onLeft = { set(step(get(), -1)); s.save(); render() },
                    onRight = { set(step(get(), 1)); s.save(); render() })
            val touch = Theme.isTouch()
            items.toMutableList().apply {
                add(prioItem(if (touch) "Prio im Suchlauf" else "Prio Scan", { s.scanPrio }, { s.scanPrio = it }))
                add(prioItem(if (touch) "Prio im Hold" else "Prio Hold", { s.holdPrio }, { s.holdPrio = it }))
                add(prioItem(if (touch) "Prio im Live-Scanner" else "Prio Live", { s.livePrio }, { s.livePrio = it }))
                add(MenuItem(
                    if (touch) "Live-Scanner: gesperrte TGs" else "Live-Sperre",
                    if (s.liveSkip.isEmpty()) "keine" else "${s.liveSkip.size} TG",
                    0xFF8FD0F8.toInt(),
                    onTap = { host.pagePush(liveSkipPage()) },
                ))
                add(MenuItem("↻ TG-Namen aktualisieren", "vom Server", 0xFF8FD0F8.toInt(),
                    onTap = { host.menuClose(); host.fetchTgNames() }, subtle = true))
            }
        })
    }

    /** TGs, die der Live-Scanner überspringt. Gesetzt werden sie auch über den
     *  Favoriten im Live-Scanner selbst. */
    fun liveSkipPage(): Page = Page("LIVE · GESPERRT", {
        val s = host.state
        val items = ArrayList<MenuItem>()
        // Iterates a copy made by toList(); the taps remove entries from liveSkip later, and the
        // page is rebuilt by render().
        s.liveSkip.toList().forEach { tg ->
            val name = Tgdb.nameOrEmpty(tg)
            items.add(MenuItem("TG $tg", if (name.isNotBlank()) "$name · ✕" else "✕ entsperren",
                0xFF8FA9B6.toInt(), onTap = { s.liveSkip.remove(tg); s.save(); render() }))
        }
        // Input that is not a number is ignored. edit() redraws the page afterwards either way.
        items.add(MenuItem("+ TG sperren", "", 0xFF8FD0F8.toInt(),
            onTap = { edit("TG-Nummer", "", true) { v -> v.toIntOrNull()?.let { s.liveSkip.add(it); s.save() } } }))
        items.add(MenuItem("Tipp", "im Live-Scanner: Fav → „TG nicht scannen\u201c", 0xFF8FA9B6.toInt(),
            enabled = false, subtle = true))
        items
    })

    /** Neuen TG anlegen: Nummer, Name und Prio. */
    fun newTgPage(): Page {
        // These locals are captured by the page's item lambda and keep their values across
        // render() calls on this page. Each newTgPage() call starts empty again. number 0 means
        // "not entered".
        var number = 0
        var name = ""
        var prio = TgPrio.NORMAL
        return Page("NEUE TG", {
            listOf(
                MenuItem("TG-Nummer", if (number == 0) "—" else number.toString(),
                    0xFFFFC21E.toInt(),
                    onTap = { edit("TG-Nummer", "", true) {
                        // Non-numeric input resets the number to 0, which shows "Nummer fehlt" and
                        // blocks creation.
                        number = it.toIntOrNull() ?: 0
                    } }),
                MenuItem("Name", name.ifBlank { "—" }, 0xFFFFC21E.toInt(),
                    onTap = { edit("Name des Gesprächs", name) { name = it.trim() } }),
                MenuItem("Prio", prioLabel(prio), 0xFFFFC21E.toInt(),
                    onTap = {
                        val all = TgPrio.values()
                        prio = all[(prio.ordinal + 1) % all.size]
                        render()
                    },
                    onLeft = {
                        val all = TgPrio.values()
                        prio = all[(prio.ordinal - 1 + all.size) % all.size]
                        render()
                    },
                    onRight = {
                        val all = TgPrio.values()
                        prio = all[(prio.ordinal + 1) % all.size]
                        render()
                    }),
                MenuItem("Anlegen", if (number == 0) "Nummer fehlt" else "TG $number",
                    if (number == 0) 0xFF8FA9B6.toInt() else 0xFF3EE08A.toInt(),
                    onTap = {
                        if (number == 0) { host.toast("TG-Nummer fehlt"); return@MenuItem }
                        // Ohne eigenen Namen wird der bekannte TG-Name übernommen
                        if (name.isBlank()) name = Tgdb.nameOrEmpty(number)
                        if (!host.tgAdd(number, name.ifBlank { null }, prio)) {
                            // A false result from tgAdd leaves the menu open with a toast. At this
                            // point name may already hold the Tgdb name; if that is blank too,
                            // null was passed.
                            host.toast("TG-Liste des Netzes ist voll."); return@MenuItem
                        }
                        host.menuClose(); host.setMsg("TG $number angelegt")
                    }),
            )
        })
    }

    /** Einzelne TG aus der Liste: anwählen oder löschen. */
    fun tgDetailPage(tg: TgEntry): Page {
        return Page("TG ${tg.number}", {
            listOf(
                MenuItem("Anrufen", "Gruppenruf auf diesen TG öffnen",
                    0xFFFFC21E.toInt(), onTap = {
                        host.autoSelTg(tg.number)
                        host.menuClose()
                    }),
                MenuItem("Löschen", "", 0xFF8FA9B6.toInt(), onTap = {
                    host.tgRemove(tg.number)
                    host.menuClose(); host.setMsg("TG ${tg.number} gelöscht")
                }),
            )
        })
    }

    /** Buddyliste: Rufzeichen mit Vorname, falls bekannt. */
    fun buddyPage(): Page = Page("BUDDYLISTE", {
        host.state.buddies.map { call ->
            val nick = CallNames.firstName(call) ?: ""
            MenuItem(call, nick.ifBlank { "" }, 0xFFCFE8F5.toInt(),
                onTap = { host.pagePush(buddyDetailPage(call)) })
        } + MenuItem("+ Buddy hinzufügen", "", 0xFF8FD0F8.toInt(), onTap = {
            edit("Rufzeichen", "") { new ->
                val c = new.trim().uppercase()
                // The check uses the trimmed, upper-cased call, so blank input and repeats that
                // differ only in case or spaces are not added.
                if (c.isNotEmpty() && c !in host.state.buddies) {
                    host.state.buddies.add(c); host.state.save()
                }
            }
        })
    })

    /** Ein einzelner Buddy der Liste. */
    fun buddyDetailPage(call: String): Page {
        return Page("BUDDY", {
            val nick = CallNames.firstName(call)
            listOf(
                MenuItem("Aus Buddyliste entfernen", if (nick.isNullOrBlank()) call else "$call · $nick",
                    0xFF8FA9B6.toInt(), onTap = {
                        host.state.buddies.remove(call); host.state.save(); host.menuClose()
                    }),
            )
        })
    }

    /** Anzeigetext einer TG-Priorität. */
    fun prioLabel(p: TgPrio) = when (p) {
        TgPrio.NORMAL -> "normal"
        TgPrio.HIGH -> "+ (hoch)"
        TgPrio.VERY_HIGH -> "++ (sehr hoch)"
    }

    /** Stepper-Zeile: ◀ wert ▶. */
    private fun stepper(label: String, value: String, dec: () -> Unit, inc: () -> Unit) =
        MenuItem(label, value, 0xFFCFE8F5.toInt(), stepper = true, onLeft = dec, onRight = inc)

    /** Einzelruf-Ton durchschalten, mit Vorschau. */
    fun cyclePrivCallTone(step: Int) {
        val n = RingPlayer.patterns.size
        val s = host.state
        // Kotlin's % keeps the sign of the dividend, so the second "+ n) % n" folds a negative
        // remainder back into 0 until n. Example: tone 0, step -1, n 4 gives (-1 % 4 + 4) % 4 = 3.
        // This form also copes with steps larger than n, and an empty pattern list (n = 0) throws
        // ArithmeticException.
        s.privCallTone = ((s.privCallTone + step) % n + n) % n
        s.save()
        host.previewPrivCallTone()
        render()
    }

    /** Schalter-Zeile: Tippen oder Drehen schaltet um. */
    private fun toggle(label: String, on: Boolean, sub: String = "", set: (Boolean) -> Unit) =
        MenuItem(label, sub, onToggle = on,
            onTap = { set(!on); render() },
            onLeft = { set(!on); render() },
            onRight = { set(!on); render() })

    /** Kurzfassung der Mitteilungs-Einstellung. */
    private fun notifySummary(): String {
        val s = host.state
        // coerceIn keeps a stored value outside 0..3 from indexing past talkerModes; such values
        // show as the first or last mode.
        return "Sprecher: ${talkerModes[s.notifyTalker.coerceIn(0, 3)]}"
    }

    /** Einstellungen für Mitteilungen, solange die App im Hintergrund ist. */
    fun notifyPage(): Page = Page("MITTEILUNGEN", {
        val s = host.state
        // The left turn adds 3 instead of subtracting 1, which is the same step back modulo 4
        // without a negative result (0 + 3 = 3).
        listOf(
            MenuItem("Wenn die App im Hintergrund ist, kommen Mitteilungen von oben. " +
                "Abschalten geht auch in den Android-Einstellungen (je Art).", "", 0xFF8FA9B6.toInt(),
                enabled = false, subtle = true),
            MenuItem("Jemand spricht", talkerModes[s.notifyTalker.coerceIn(0, 3)],
                0xFF8FD0F8.toInt(),
                onTap = { s.notifyTalker = (s.notifyTalker + 1) % 4; s.save(); render() },
                onLeft = { s.notifyTalker = (s.notifyTalker + 3) % 4; s.save(); render() },
                onRight = { s.notifyTalker = (s.notifyTalker + 1) % 4; s.save(); render() }),
            toggle("Einzelruf", s.notifyPrivCall, "mit Annehmen/Ablehnen") {
                s.notifyPrivCall = it; s.save()
            },
            toggle("Privat-Chat", s.notifyChat) { s.notifyChat = it; s.save() },
            toggle("APRS-Nachricht", s.notifyAprs) { s.notifyAprs = it; s.save() },
        )
    })

    /** Fehlerbericht: Kategorie und Beschreibung, danach Log teilen oder an den Entwickler senden. */
    fun reportPage(share: Boolean): Page {
        return Page("FEHLERBERICHT", {
            // The length counts the trimmed text, so padding with blanks does not reach
            // REPORT_MIN. The same trimmed text is what gets passed to shareLog.
            val len = reportText.trim().length
            // Kategorie und Mindestlänge sind Pflicht.
            val ready = len >= REPORT_MIN && reportCat >= 0
            // From the unset state (-1), tap and right both go to index 0 ((-1 + 1) % size). Left
            // first coerces to 0, so it goes to the last category: with 5 categories, (0 + 5 - 1)
            // % 5 = 4.
            listOf(
                MenuItem("Was ist passiert? Wann? Was hast du gemacht, was hast du erwartet?", "", 0xFF8FA9B6.toInt(),
                    enabled = false, subtle = true),
                MenuItem("Kategorie", if (reportCat < 0) "— wählen" else reportCats[reportCat],
                    if (reportCat < 0) 0xFFFF8A8A.toInt() else 0xFF8FD0F8.toInt(),
                    onTap = { reportCat = (reportCat + 1) % reportCats.size; render() },
                    onLeft = {
                        reportCat = (reportCat.coerceAtLeast(0) + reportCats.size - 1) % reportCats.size; render()
                    },
                    onRight = { reportCat = (reportCat + 1) % reportCats.size; render() }),
                MenuItem("Beschreibung ($len/$REPORT_MIN Zeichen)", reportText.ifBlank { "— antippen und schreiben" },
                    if (len >= REPORT_MIN) 0xFF3EE08A.toInt() else 0xFFFFC21E.toInt(),
                    subtle = true,
                    onTap = {
                        edit("Beschreibung", reportText) { reportText = it }
                    }),
                MenuItem(if (reportCat < 0) "✕ erst Kategorie wählen"
                         else if (len < REPORT_MIN) "✕ noch ${REPORT_MIN - len} Zeichen"
                         else if (share) "▸ Log teilen" else "▸ Log an Entwickler senden", "",
                         if (ready) 0xFF3EE08A.toInt() else 0xFF8FA9B6.toInt(),
                    onTap = {
                        if (!ready) return@MenuItem
                        host.shareLog(reportCats[reportCat], reportText.trim(), share)
                    }),
            )
        })
    }

    /** Öffnet die Texteingabe; das Ergebnis geht an [done], danach wird neu gezeichnet. */
    fun edit(title: String, initial: String, numeric: Boolean = false, done: (String) -> Unit) =
        host.editText(title, initial, numeric) { v ->
            done(v)
            // Runs after done, so the page shows the value just set. newTgPage depends on this to
            // show the new number and name.
            render()
        }
}
