package de.telsalix.jaytrxpoc.ui.menu

import android.content.Context
import android.text.InputType
import android.widget.LinearLayout
import de.telsalix.jaytrxpoc.ui.Format

class SetupMenu(context: Context, private val host: MenuHost) : LinearLayout(context) {

    private fun dmrPage(): Page = Page("DMR") {
        val st = host.state
        buildList {
            add(toggle("DMR aktiv", st.dmrEnabled) { st.dmrEnabled = it; persist(); render() })
            // An ID of 0 or below counts as unset. It is shown in amber, and the prompt then opens
            // empty instead of showing "0".
            add(MenuItem("DMR-ID", if (st.dmrId > 0) st.dmrId.toString() else "— nötig —",
                if (st.dmrId > 0) 0xFFE2ECF0.toInt() else 0xFFFFC21E.toInt(), action = {
                val cur = if (st.dmrId > 0) st.dmrId.toString() else ""
                prompt("DMR-ID (CallSign-ID, 1–16 Ziffern)", cur, InputType.TYPE_CLASS_NUMBER, st, {it.dmrId.toString()}) {
                    // The prompt callback returns an error text to reject the input, or null to
                    // accept it. toIntOrNull also rejects numbers beyond the Int range, which
                    // gives the "nur Ziffern" message.
                    val n = it.toIntOrNull() ?: return@prompt "nur Ziffern"
                    if (n <= 0) return@prompt "muss > 0 sein"
                    setDmrId(st, n); render()
                    null
                }
            }))
            // The password is never shown. The row only tells whether a non-blank password is set.
            add(MenuItem("Passwort", if (st.dmrPassword.isNotBlank()) "●●●●●●" else "— nötig —",
                if (st.dmrPassword.isNotBlank()) 0xFFE2ECF0.toInt() else 0xFFFFC21E.toInt(), action = {
                prompt("Passwort (Homebrew)", st.dmrPassword, InputType.TYPE_CLASS_TEXT, st, {it.dmrPassword}) {
                    if (it.isBlank()) return@prompt "leer nicht erlaubt"
                    st.dmrPassword = it; persist(); render()
                    null
                }
            }))
            // Any protocol value other than exactly "MMDVM" is shown and handled as Rewind. This
            // includes the MMDVM-only entries below.
            val proto = if (st.dmrProto == "MMDVM") "MMDVM" else "Rewind"
            add(MenuItem("Server", "${st.dmrNet.ifBlank { "von Hand" }} · $proto",
                0xFF8FD0F8.toInt(), arrow = true, wide = true, action = { open(dmrServerPage()) }))
            add(MenuItem("Master", st.dmrHost.ifBlank { "—" }, 0xFF8FA9B6.toInt(), arrow = true, wide = true, action = {
                prompt("Host / IP", st.dmrHost, InputType.TYPE_CLASS_TEXT, st, {it.dmrHost}) {
                    if (it.isBlank()) return@prompt "leer nicht erlaubt"
                    st.dmrHost = it; persist(); render()
                    null
                }
            }))
            add(MenuItem("Port", st.dmrPort.toString(), 0xFF8FA9B6.toInt(), action = {
                prompt("Port (1–65535)", st.dmrPort.toString(), InputType.TYPE_CLASS_NUMBER, st, {it.dmrPort.toString()}) {
                    val p = it.toIntOrNull() ?: return@prompt "nur Zahlen"
                    if (p !in 1..65535) return@prompt "außerhalb 1–65535"
                    st.dmrPort = p; persist(); render()
                    null
                }
            }))
            // Alles hier betrifft nur MMDVM-Server.
            if (st.dmrProto == "MMDVM") {
                add(MenuItem("Protokoll", "MMDVM / Homebrew", 0xFF8FA9B6.toInt(), false))
                add(MenuItem("ESSID", st.dmrEssid.ifBlank { "— ohne —" }, 0xFFE2ECF0.toInt(), action = {
                    prompt("ESSID 1–99", st.dmrEssid, InputType.TYPE_CLASS_NUMBER, st, {it.dmrEssid}) {
                        // Empty or non-numeric input becomes 0, which clears the ESSID. It is
                        // stored as a string, so "05" is saved as "5" and 0 is saved as "".
                        val v = it.toIntOrNull() ?: 0
                        if (v !in 0..99) return@prompt "0–99 (0 = ohne ESSID)"
                        st.dmrEssid = if (v > 0) v.toString() else ""
                        persist(); render()
                        null
                    }
                }))
                add(MenuItem("Zeitschlitz", "TS ${st.dmrSlot}", 0xFFE2ECF0.toInt(),
                    onDec = { st.dmrSlot = 1; persist(); render() },
                    onInc = { st.dmrSlot = 2; persist(); render() },
                    action = {
                    val slot = 3 - st.dmrSlot
                    st.dmrSlot = slot; persist(); render()
                }))
                add(MenuItem("StartRef", if (st.dmrStartRef in 4001..4999) st.dmrStartRef.toString() else "4000 (keiner)", 0xFFE2ECF0.toInt(), action = {
                    prompt("StartRef 4001–4999 (4000 = keiner)", st.dmrStartRef.toString(), InputType.TYPE_CLASS_NUMBER, st, {it.dmrStartRef.toString()}) {
                        val v = it.toIntOrNull() ?: return@prompt "nur Zahlen"
                        // 4000 is accepted and means no start reflector. The label shows "4000
                        // (keiner)" for any stored value outside 4001–4999.
                        if (v != 4000 && v !in 4001..4999) return@prompt "4000 oder 4001–4999"
                        st.dmrStartRef = v; persist()
                        render()
                        null
                    }
                }))
                add(MenuItem("RelinkTime", "${st.dmrRelinkMin} min", 0xFFE2ECF0.toInt(), action = {
                    prompt("RelinkTime in Minuten (0=nie)", st.dmrRelinkMin.toString(), InputType.TYPE_CLASS_NUMBER, st, {it.dmrRelinkMin.toString()}) {
                        val m = it.toIntOrNull() ?: return@prompt "nur Zahlen"
                        st.dmrRelinkMin = m; persist()
                        render()
                        null
                    }
                }))
                add(MenuItem("Options", st.dmrOptions.ifBlank { "automatisch aus der TG-Liste" }, 0xFF8FA9B6.toInt(), arrow = true, wide = true, action = {
                    prompt("Options-Zeile (leer = automatisch)", st.dmrOptions, InputType.TYPE_CLASS_TEXT, st, {it.dmrOptions}) {
                        // A blank line is stored as "", which the label shows as automatic from
                        // the TG list. Any other input is trimmed before saving.
                        st.dmrOptions = if (it.isBlank()) "" else it.trim(); persist(); render()
                        null
                    }
                }))
            } else {
                add(MenuItem("Protokoll", "Rewind (Brandmeister-Terminal)", 0xFF8FA9B6.toInt(), false))
            }
            // Entries flagged pc are private calls and are counted apart. For example, 10 entries
            // with 3 pc show "7 TGs · 3 PC".
            val pc = st.dmrTgs.count { it.pc }
            add(MenuItem("Sprechgruppen", "${st.dmrTgs.size - pc} TGs · $pc PC", 0xFFFFC21E.toInt(), action = { openTalkGroups() }))
            add(MenuItem("Nummerndatenbank", host.callDbStatus(), 0xFF8FD0F8.toInt(), arrow = true, wide = true, action = { openCallDb() }))
            add(MenuItem("Betriebsart", st.radioMode.label, 0xFF3EE08A.toInt(), action = { changeRadioMode() }))
            // The "+" sign is added only for positive gains. 0 shows "0 dB" and negative values
            // carry their own minus sign.
            add(stepper("DMR-Lautstärke", (if (st.dmrGainDb > 0) "+" else "") + "${st.dmrGainDb} dB",
                { st.dmrGainDb -= 1; persist() }, { st.dmrGainDb += 1; persist() }))
            add(toggle("Pegelregelung (DMR)", st.dmrAgc) { st.dmrAgc = it; persist(); render() })
            add(MenuItem("Mikrofonquelle (DMR)", when (st.dmrMicSource) { 0 -> "Standard"; 1 -> "Klar"; 2 -> "Roh"; else -> "wie Funknetz" }, 0xFF8FD0F8.toInt(), action = {
                st.dmrMicSource = (st.dmrMicSource + 1) % 4
                persist(); render()
            }))
            add(toggle("Sende-Regelung (DMR)", st.dmrTxAgc) { st.dmrTxAgc = it })
            // A treble value of 0 or below is shown as "aus".
            add(stepper("Höhen senden (DMR)", if (st.dmrTxTreble <= 0) "aus" else "+${st.dmrTxTreble} dB",
                { st.dmrTxTreble -= 1 }, { st.dmrTxTreble += 1 }))
            add(stepper("Mikrofonpegel (DMR)", Format.db(st.dmrMicGainDb),
                { st.dmrMicGainDb -= 1 }, { st.dmrMicGainDb += 1 }))
            add(stepper("TG-Sperre (DMR-Suchlauf)", "${st.dmrHangSec} s",
                { st.dmrHangSec -= 1 }, { st.dmrHangSec += 1 }))
            val voc = if (st.dmrVocoderMd380) "MD-380-Firmware" else "AMBE-Server " + st.dmrAmbeHost.ifBlank { "—" }
            add(MenuItem("Vocoder", voc, 0xFF8FD0F8.toInt(), action = { open(vocoderPage()) }))
            add(MenuItem("Standard-Netz", if (st.txDefaultDmr) "DMR" else "Funknetz",
                if (st.txDefaultDmr) 0xFF8FD0F8.toInt() else 0xFF3EE08A.toInt(), action = {
                st.txDefaultDmr = !st.txDefaultDmr; persist(); render()
            }))
            // This row is read-only. An idle timeout of 0 or below is shown as "aus".
            add(MenuItem("Mode-Haltezeit",
                if (st.idleTimeout > 0) "${st.idleTimeout} s (Scan-Timer)" else "aus", 0xFF8FA9B6.toInt(), false))
            add(MenuItem("Status", host.dmrStatus(), 0xFF8FA9B6.toInt(), false))
            add(MenuItem("Ton", host.dmrAudioStatus(), 0xFF8FA9B6.toInt(), false))
        }
    }

    private fun vocoderPage(): Page = Page("DMR · VOCODER") {
        val st = host.state
        buildList {
            // Dec selects the AMBE server and inc selects the MD-380 firmware. A tap always
            // selects MD-380, so it never switches back to the AMBE server.
            add(MenuItem("Backend", if (st.dmrVocoderMd380) "MD-380-Firmware (lokal)" else "AMBE-Server", 0xFF8FD0F8.toInt(),
                onDec = { st.dmrVocoderMd380 = false; persist(); render() },
                onInc = { st.dmrVocoderMd380 = true; persist(); render() }, action = {
                st.dmrVocoderMd380 = true; persist(); render()
            }))
            if (st.dmrVocoderMd380) {
                add(MenuItem("Status", host.md380Status(), 0xFF8FA9B6.toInt(), false))
                val ready = host.md380Ready()
                add(MenuItem(if (ready) "Neu einrichten" else "Einrichten",
                    if (ready) "Rechtshinweis · Selbsttest" else "Rechtshinweis · Firmware + Plugin",
                    if (ready) 0xFF8FA9B6.toInt() else 0xFF3EE08A.toInt(), arrow = true, action = { installMd380() }))
                // The scheme is stripped only for display. A blank source is shown as "—" in red.
                add(MenuItem("Plugin-Quelle", st.md380FwUrl.ifBlank { "—" }.removePrefix("https://").removePrefix("http://"),
                    if (st.md380FwUrl.isBlank()) 0xFFFF8A8A.toInt() else 0xFF8FA9B6.toInt(), arrow = true, wide = true, action = {
                    prompt("Quelle für Firmware + Init-Skript", st.md380FwUrl, InputType.TYPE_CLASS_TEXT, st, {it.md380FwUrl}) {
                        // Input is only trimmed here, so blank input clears the source.
                        st.md380FwUrl = it.trim(); persist(); render()
                        null
                    }
                }))
            } else {
                add(MenuItem("Host", st.dmrAmbeHost.ifBlank { "—" }, if (st.dmrAmbeHost.isBlank()) 0xFFFF8A8A.toInt() else 0xFF8FA9B6.toInt(), arrow = true, wide = true, action = {
                    prompt("Host / IP des Vocoders", st.dmrAmbeHost, InputType.TYPE_CLASS_TEXT, st, {it.dmrAmbeHost}) {
                        if (it.isBlank()) return@prompt "leer nicht erlaubt"
                        st.dmrAmbeHost = it; persist(); render()
                        null
                    }
                }))
                add(MenuItem("Port", st.dmrAmbePort.toString(), 0xFFE2ECF0.toInt(), action = {
                    prompt("Port (1–65535)", st.dmrAmbePort.toString(), InputType.TYPE_CLASS_NUMBER, st, {it.dmrAmbePort.toString()}) {
                        val p = it.toIntOrNull() ?: return@prompt "nur Zahlen"
                        if (p !in 1..65535) return@prompt "außerhalb 1–65535"
                        st.dmrAmbePort = p; persist(); render()
                        null
                    }
                }))
                add(MenuItem("Verbindung prüfen", host.ambeStatus(), 0xFF8FD0F8.toInt(), action = { checkAmbe() }))
                add(MenuItem("Hinweis", "braucht einen DVSI-Chip (AMBE3000/3003)", 0xFF8FA9B6.toInt(), false))
            }
        }
    }

    // ── DMR-Server ───────────────────────────────────────────────────────

    private fun dmrServerPage(): Page = Page("DMR · SERVER") {
        buildList {
            add(MenuItem("Liste laden", "Pi-Star · ${host.dmrHostsAge()}", 0xFF3EE08A.toInt(), arrow = true, wide = true, action = {
                reloadDmrHosts()
            }))
            val groups = host.dmrHostGroups()
            // With no groups loaded, a non-actionable placeholder tells the user to load the list
            // first.
            if (groups.isEmpty()) add(MenuItem("—", "erst die Liste laden", 0xFF8FA9B6.toInt(), false))
            groups.forEach { g ->
                // Wie sich eine Netz-Gruppe ins Terminal einträgt
                val proto = when (g) {
                    "BM" -> "Brandmeister · Rewind"
                    "HB" -> "HBlink · MMDVM"
                    "DMR+" -> "IPSC2 · MMDVM"
                    "FreeDMR", "TGIF" -> "MMDVM"
                    else -> "MMDVM"
                }
                add(MenuItem(g, "${host.dmrHostsOf(g).size} · $proto", 0xFF8FD0F8.toInt(), action = { open(dmrServerListPage(g)) }))
            }
        }
    }

    private fun dmrServerListPage(g: String): Page = Page("DMR · $g") {
        val st = host.state
        host.dmrHostsOf(g).map { e ->
            val cur = e.host.equals(st.dmrHost, true)
            MenuItem(if (cur) "● ${e.label}" else e.label, "${e.host}:${e.port}",
                if (cur) 0xFF3EE08A.toInt() else 0xFFE2ECF0.toInt(), arrow = true, wide = true, action = {
                selectDmrHost(e)
            })
        }
    }
}
