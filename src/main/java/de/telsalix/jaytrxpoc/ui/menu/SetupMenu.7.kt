package de.telsalix.jaytrxpoc.ui.menu

import android.content.Context
import android.widget.LinearLayout
import de.telsalix.jaytrxpoc.AprsSession
import de.telsalix.jaytrxpoc.data.AprsMessages

/**
 * Die SETUP-Unterseiten.
 */
class SetupMenu(context: Context, internal val host: MenuHost, private val aprsSymbols: List<Pair<Char, String>>) : LinearLayout(context) {

    /** Rechtshinweis zum MD-380-Codec vor der Einrichtung. */

    internal fun md380LegalPage(): Page = Page("RECHTSHINWEIS") {
        val s = host.state
        listOf(
            MenuItem("Der AMBE+2-Vocoder von DMR ist durch Patente von DVSI geschützt. " +
                "Weder der Codec noch die Funkgeräte-Firmware sind Bestandteil dieser App.\n\n" +
                "Ihr Gerät lädt die original ausgelieferte Tytera MD-380-Firmware selbst von der öffentlichen " +
                "Quelle md380.org, prüft die Prüfsumme und führt daraus ausschließlich die Codec-Routinen in einem " +
                "lokalen ARM-Emulator aus. Nichts davon wird weitergegeben.\n\n" +
                "Sie laden auf eigene Verantwortung. Prüfen Sie selbst, ob Nutzung und Bezug in Ihrem Land zulässig sind.\n\n" +
                "Alternative ohne Rechtsfragen: AMBE-Server mit DVSI-Chip (AMBE3000/3003).",
                "", -1905424, false, muted = true),
            MenuItem("Verstanden – einrichten", "", -12656502, onClick = { s.md380Accepted = true; s.save(); host.applyCodecState()
                host.speakMenu("Einrichtung. Codec-Update per USB-Stick: Anleitung auf md380.org. Rufsignal-Datei: starttx.bin und starttg.bin vom Gerät holen und unter Einstellungen, Stimmen auswählen.") }),
            MenuItem("Abbrechen", "", -30070, onClick = { host.pop(); host.speakMenu(smenuTx.first().text) }),
        )
    }

    internal fun dmrTgPage(): Page = Page("DMR · SPRECHGRUPPEN") {
        val s = host.state
        val items = mutableListOf<MenuItem>()
        // After adding, the choice page is popped and the talk-group page is rebuilt to show the
        // new entry.
        items += MenuItem("+ Sprechgruppe", "", -12656502, onClick = { host.pushPage(Page("DMR · TG WÄHLEN") { s.dmrTgCatalog.map { MenuItem("TG $it", onClick = { s.dmrAddTg(it); s.save(); host.pop(); host.speakMenu("Sprechgruppe $it hinzugefügt"); host.refreshMenu() }) } }) })
        items += MenuItem("+ Einzelruf (DMR-ID)", "", -12656502, onClick = {
            host.openNumberDial("Einzelruf", "DMR-ID", 8) {
                s.dmrAddPrivate(it); s.save(); host.pop(); host.speakMenu("Einzelruf an $it hinzugefügt"); host.refreshMenu()
            }
        })
        // !pc sorts false before true, so private calls come first, then talk groups, each in
        // ascending number order.
        s.dmrTgs.sortedWith(compareBy({ !it.pc }, { it.number })).forEach { e ->
            if (e.pc) {
                // dmrPrivateTo 0 means no private call, so the entry shows as chosen only when its
                // number matches. Clicking a chosen entry writes 0L back, which returns to group
                // call.
                val sel = host.dmrPrivateTo().toInt() == e.number
                items += MenuItem("PC ${e.number}", if (sel) "● gewählt" else "Einzelruf", if (sel) -12656502 else -7362122, onClick = {
                    host.state.dmrPrivateTo = if (sel) 0L else e.number.toLong()
                    host.clearTgShortLogic(); host.state.save(); host.pop()
                    host.speakMenu(if (sel) "Einzelruf ${e.number} abgewählt, Rundruf aktiv" else "Einzelruf an ${e.number}")
                    host.pushTransient({ "Profil · ${host.homebrewProtoLabel()}" }, MenuHost.COL_WHITE_DIM)
                })
            } else {
                // A talk group counts as chosen only while no private call is set, because a
                // nonzero dmrPrivateTo marks the private target as the active one.
                val sel = s.dmrFixedTg == e.number && host.dmrPrivateTo().toInt() == 0
                // MMDVM: Time-Slot wählen.
                val tsSuffix = if (s.dmrProto == "MMDVM") " · ${if (e.ts in 1..2) "TS${e.ts}" else "TS auto"}" else ""
                // Time-Slot reihum: auto → TS1 → TS2
                val cycle = {
                    s.dmrSetTs(e.number, (e.ts + 1) % 3)
                    s.save(); host.refreshMenu()
                }
                items += MenuItem("TG ${e.number}", (if (sel) "● gewählt" else "wählen") + tsSuffix,
                    if (sel) -12656502 else -7362122,
                    onClick = {
                        s.dmrFixedTg = e.number; s.dmrPrivateTo = 0L  // Rundruf wählt auch den Einzelruf ab
                        host.clearTgShortLogic()
                        s.save(); host.dmrAdvanceCall(); host.pop(); host.speakMenu("Sprechgruppe ${e.number}")
                        host.pushTransient({ "Profil · ${host.dmrTargetLabel()}" }, MenuHost.COL_WHITE_DIM)
                    },
                    onLeft = { if (s.dmrProto == "MMDVM") cycle() },
                    onRight = { if (s.dmrProto == "MMDVM") cycle() })
            }

        }
        // With no entries there is nothing to remove, so a disabled placeholder replaces the
        // remove item.
        if (s.dmrTgs.isEmpty()) items += MenuItem("(keine)", "nur Einzelrufe", -7362122, false)
        else items += MenuItem("Sprechgruppe entfernen", "", -30070, onClick = { host.pushPage(dmrTgRemovePage()) })
        items
    }

    /** Alle Sprechgruppen und Einzelrufe als Liste, Bestätigen entfernt den Eintrag. */
    internal fun dmrTgRemovePage(): Page = Page("DMR · ENTFERNEN") {
        val s = host.state
        // Uses the same ordering as the talk-group page, so both lists match.
        s.dmrTgs.sortedWith(compareBy({ !it.pc }, { it.number })).map { e ->
            val label = (if (e.pc) "PC " else "TG ") + e.number
            MenuItem(label, "entfernen", -30070, onClick = {
                s.dmrRemoveTg(e.number, private = e.pc); s.save()
                host.pop()
                host.speakMenu((if (e.pc) "PC " else "TG ") + e.number + " entfernt")
                host.refreshMenu()
            })
        }
    }

    internal fun aprsPage(): Page = Page("APRS") {
        val s = host.state
        val raw = s.active?.call ?: ""
        // Any SSID on the active call is dropped and the configured one is used instead.
        // "dl1abc-7" with aprsSsid 9 gives "DL1ABC-9", and with aprsSsid 0 it gives "DL1ABC". With
        // no active profile the call is empty and shows as "—".
        val baseCall = raw.substringBefore('-').uppercase()
        val call = if (s.aprsSsid > 0) "$baseCall-${s.aprsSsid}" else baseCall
        val status = AprsSession.connStatus()
        // The colour follows the leading glyph of the status text: ✓ is green, ⚠ is amber,
        // anything else is grey.
        val statusColor = when {
            status.startsWith("✓") -> -12656502
            status.startsWith("⚠") -> -15842
            else -> -7362122
        }
        listOf(
            MenuItem("Server", status, statusColor, false),
            toggle("APRS senden", s.aprsEnabled) {
                s.aprsEnabled = it; s.save(); host.applyAprs(); host.refreshMenu()
            },
            toggle("APRS-Empfang", s.aprsRxEnabled) {
                s.aprsRxEnabled = it; s.save(); host.applyAprs(); host.refreshMenu()
            },
            // Karten-Hintergrund an/aus.
            toggle("Karte: Hintergrund", s.aprsMapTiles) {
                s.aprsMapTiles = it; s.save()
            },
            stepper("Umkreis", "${s.aprsRadiusKm} km",
                { s.aprsRadiusKm = (s.aprsRadiusKm - 10).coerceAtLeast(10); s.save(); host.applyAprs(); host.refreshMenu() },
                { s.aprsRadiusKm = (s.aprsRadiusKm + 10).coerceAtMost(1500); s.save(); host.applyAprs(); host.refreshMenu() }),
            MenuItem("Rufzeichen", call.ifBlank { "—" }, -3151627, false),
            stepper("SSID", s.aprsSsid.toString(),
                { s.aprsSsid = (s.aprsSsid - 1).coerceAtLeast(0); s.save(); host.refreshMenu() },
                { s.aprsSsid = (s.aprsSsid + 1).coerceAtMost(15); s.save(); host.refreshMenu() }),
            MenuItem("Symbol", s.aprsSymbolLabel(), -7352072,
                onClick = {
                    val st = host.state
                    st.aprsSymTable = '/'; host.applyAprs(); host.refreshMenu()
                    host.pushPage(Page("APRS · SYMBOL") {
                        aprsSymbols.map { (code, label) ->
                            MenuItem(label, value = if (st.aprsSymCode == code) "● gewählt" else "", onClick = { st.aprsSymCode = code; st.aprsSymTable = '/'; host.applyAprs(); host.pop(); host.speakMenu(label) })
                        }
                    })
                }, onLeft = { cycleAprsSymbol(-1) }, onRight = { cycleAprsSymbol(1) }),
            MenuItem("Symbol · Eigenes", "🗺️ Tafel öffnen", -7352072,
                onClick = { (host as? ActiveScreen)?.openMapSymbolPicker() }),
            MenuItem("Kommentar", s.aprsComment.ifBlank { "—" }, -3151627, onClick = { editComment() }),
            stepper(if (s.aprsSmartBeacon) "Intervall (Stand)" else "Intervall", "${s.aprsIntervalMin} min",
                { s.aprsIntervalMin = (s.aprsIntervalMin - 5).coerceAtLeast(5); s.save(); host.applyAprs(); host.refreshMenu() },
                { s.aprsIntervalMin = (s.aprsIntervalMin + 5).coerceAtMost(120); s.save(); host.applyAprs(); host.refreshMenu() }),
            toggle("SmartBeacon", s.aprsSmartBeacon) {
                s.aprsSmartBeacon = it; s.save()
            },
        // SmartBeacon-Setup nur bei aktivem SmartBeacon.
        *(if (s.aprsSmartBeacon) arrayOf(
            MenuItem("SmartBeacon-Setup", "Speed / Turn-Winkel …", -7352072, submenu = true, onClick = { host.pushPage(smartBeaconPage()) }),
        ) else arrayOf()),
            toggle("TG im Status", s.aprsTgInComment) {
                s.aprsTgInComment = it; s.save()
            },
            // Dazu die Netzwahl: FM oder DMR, hinter der TG angehängt oder per {NT}.
            toggle("Netz im Status", s.aprsNetInComment, "FM/DMR hinter der TG · oder {TG} {NT} im Text") {
                s.aprsNetInComment = it; s.save()
            },
            // Gezielte APRS-Nachricht an ein Rufzeichen.
            MenuItem("✉ Nachricht senden", "", -7352072, onClick = {
                host.openTextDial("Nachricht senden", initial = "", uppercaseLimit = CALL_TEXT_MAX) { msg ->
                    host.pushPage(Page("APRS · AN WEN?") {
                        listOf(MenuItem("Rufzeichen eingeben", onClick = {
                            host.openTextDial("Empfänger-Rufzeichen", initial = "", uppercaseLimit = CALL_TEXT_MAX) { to ->
                                if (AprsMessages.send(to, msg)) { host.pop(); host.pop(); host.speakMenu("Nachricht nach $to unterwegs") }
                            }
                        })) +
                            // Stationen alphabetisch nach Rufzeichen.
                            AprsSession.stations().sortedBy { it.call }.map { st ->
                                MenuItem(st.call, value = "", onClick = {
                                    if (AprsMessages.send(st.call, msg)) { host.pop(); host.pop(); host.speakMenu("Nachricht nach ${st.call} unterwegs") }
                                })
                            }
                    })
                }
            }),
            MenuItem("APRS MSG", "${host.state.aprsTemplates.size} Vorlagen", -7352072, onClick = {
                host.pushPage(messageTemplatesPage())
            }),
            MenuItem("Verlauf löschen", "${AprsMessages.recent().size} Nachr.",
                -7362122, onClick = {
                AprsMessages.clear(); host.speakMenu("Verlauf gelöscht"); host.refreshMenu()
            }),
            MenuItem("Bake jetzt senden", "", -12656502, onClick = {
                host.applyAprs(); AprsSession.beaconNow(); host.keyCall(); host.speakMenu("Bake gesendet")
            }),
        )
    }

    /** SmartBeacon-Setup: Geschwindigkeits-, Raten- und Kurvenschwellen, Höhe und Ruhe-Anker. */

    internal fun smartBeaconPage(): Page = Page("SMARTBEACON") {
        val s = host.state
        // Each threshold is clamped in place. For example, High Speed moves in steps of 5 within
        // 30..160 km/h, and Slow Rate stays within 5..60 minutes.
        listOf(
            stepper("Low Speed", "${s.aprsSbSlowKmh} km/h",
                { s.aprsSbSlowKmh = (s.aprsSbSlowKmh - 1).coerceAtLeast(1); s.save() },
                { s.aprsSbSlowKmh = (s.aprsSbSlowKmh + 1).coerceAtMost(10); s.save() }),
            stepper("High Speed", "${s.aprsSbFastKmh} km/h",
                { s.aprsSbFastKmh = (s.aprsSbFastKmh - 5).coerceAtLeast(30); s.save() },
                { s.aprsSbFastKmh = (s.aprsSbFastKmh + 5).coerceAtMost(160); s.save() }),
            stepper("Slow Rate", "${s.aprsSbSlowRate} min",
                { s.aprsSbSlowRate = (s.aprsSbSlowRate - 1).coerceAtLeast(5); s.save() },
                { s.aprsSbSlowRate = (s.aprsSbSlowRate + 1).coerceAtMost(60); s.save() }),
            stepper("Fast Rate", "${s.aprsSbFastSec} sec",
                { s.aprsSbFastSec = (s.aprsSbFastSec - 5).coerceAtLeast(10); s.save() },
                { s.aprsSbFastSec = (s.aprsSbFastSec + 5).coerceAtMost(180); s.save() }),
            stepper("Turn Angle", "${s.aprsSbTurnMin}°",
                { s.aprsSbTurnMin = (s.aprsSbTurnMin - 5).coerceAtLeast(10); s.save() },
                { s.aprsSbTurnMin = (s.aprsSbTurnMin + 5).coerceAtMost(90); s.save() }),
            stepper("Turn Slope", s.aprsSbTurnSlope.toString(),
                { s.aprsSbTurnSlope = (s.aprsSbTurnSlope - 5).coerceAtLeast(0); s.save() },
                { s.aprsSbTurnSlope = (s.aprsSbTurnSlope + 5).coerceAtMost(200); s.save() }),
            stepper("Turn Time", "${s.aprsSbTurnTime} sec",
                { s.aprsSbTurnTime = (s.aprsSbTurnTime - 5).coerceAtLeast(5); s.save() },
                { s.aprsSbTurnTime = (s.aprsSbTurnTime + 5).coerceAtMost(120); s.save() }),
            toggle("Höhe senden", s.aprsAltitude) {
                s.aprsAltitude = it; s.save()
            },
            toggle("Ruhe-Anker", s.aprsAnchor) {
                s.aprsAnchor = it; s.save()
            },
            stepper("Anker-Radius", "${s.aprsAnchorM} m",
                { s.aprsAnchorM = (s.aprsAnchorM - 10).coerceAtLeast(10); s.save() },
                { s.aprsAnchorM = (s.aprsAnchorM + 10).coerceAtMost(500); s.save() }),
        )
    }


    internal fun cycleAprsSymbol(delta: Int) {
        val s = host.state
        // A code missing from the list gives -1, which is raised to 0. From an unknown code, right
        // then lands on index 1 and left on the last entry.
        val cur = aprsSymbols.indexOfFirst { it.first == s.aprsSymCode }.coerceAtLeast(0)
        // Adding aprsSymbols.size before the modulo keeps the index non-negative when stepping
        // back. With 10 symbols, cur 0 and delta -1 give (0 - 1 + 10) % 10 = 9, the last entry.
        // The list must not be empty, or the modulo divides by zero.
        s.aprsSymCode = aprsSymbols[(cur + delta + aprsSymbols.size) % aprsSymbols.size].first
        s.aprsSymTable = '/'
        s.save(); host.applyAprs()
    }

}
