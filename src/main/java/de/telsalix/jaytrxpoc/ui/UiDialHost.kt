/*
 * Builds the dial's JSON views and applies its input back to UiManager. menuJson, valJson and
 * homeJson each build a new object, tagged by "t", from the current UiManager, DmrSession and
 * talkgroup state. The input handlers change volume, app mute, talkgroup, per-TG mute or hold, and
 * then call render.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.data.CallNames
import de.telsalix.jaytrxpoc.data.RadioMode
import de.telsalix.jaytrxpoc.data.Tgdb
import de.telsalix.jaytrxpoc.dmr.DmrSession
import de.telsalix.jaytrxpoc.hw.DialLink
import org.json.JSONArray
import org.json.JSONObject

/**
 * Versorgt den Dial (DialLink) mit Menü, Werten und Startseite als JSON.
 *
 * Genau ein Menü: Lautstärke · Talkgroup · TG stumm · Hold.
 */
class UiDialHost(private val m: UiManager) : DialLink.Host {

    override fun menuJson(): JSONObject {
        val d = m.dial
        // Entries with pc set are left out, and a blank stored name falls back to
        // Tgdb.nameOrEmpty.
        val tgs = m.state.tgs.filter { !it.pc }.map { Triple(it.number, it.number.toString(), it.name.ifBlank { Tgdb.nameOrEmpty(it.number) }) }
        val items = JSONArray()
            .put(d.item("vol", "Lautstärke", "range", "speaker").put("min", 0).put("max", m.dialVolMax()))
            .put(d.item("tg", "Talkgroup", "list", "list").put("opts", d.opts(tgs)))
            .put(d.item("tgmute", "TG stumm", "toggle", "mute"))
            .put(d.item("hold", "Hold", "toggle", "lock"))
        return JSONObject().put("t", "menu").put("items", items)
    }

    /**
     * Values use the same ids as the menu items, with toggles sent as 1 or 0.
     */
    override fun valJson(): JSONObject {
        val tg = m.dialShownTg()
        // If no stored talkgroup matches the shown one, tgmute is reported as 0.
        val tgMuted = m.state.tgs.firstOrNull { it.number == tg }?.mute == true
        return JSONObject().put("t", "val").put("v", JSONObject()
            .put("vol", m.dialVol())
            .put("tg", tg)
            .put("tgmute", if (tgMuted) 1 else 0)
            .put("hold", if (m.holdMode) 1 else 0))
    }

    override fun homeJson(): JSONObject {
        val tg = m.dialShownTg()
        val md = DmrSession
        // When DMR is disabled the mode is always FM, and any effective mode other than FM or DMR
        // shows as DUAL.
        val topMode = if (!m.state.dmrEnabled) "FM" else when (m.effMode()) {
            RadioMode.FM -> "FM"
            RadioMode.DMR -> "DMR"
            else -> "DUAL"
        }
        // HOLD takes priority over LIVE, and an activeTg of 0 or less means scanning; three
        // monitored numbers give "SCAN 3 TGs".
        val lockMode = if (m.holdMode) "HOLD" else if (m.liveScan) "LIVE" else if (m.activeTg <= 0) "SCAN ${m.state.monitorNumbers().size} TGs" else "TG"
        // The DMR talker is used only when the net is DMR and audible; otherwise rxCall is used
        // while receiving.
        val heard = when {
            m.netIsDmr() && md.audible -> md.talker
            m.rxActive && m.rxCall.isNotBlank() -> m.rxCall
            else -> ""
        }
        // Beim Senden "SENDEN", sonst das gehörte Rufzeichen samt Vorname (falls bekannt).
        val banner = if (m.anyTx()) {
            "SENDEN"
        } else if (heard.isNotBlank()) {
            // listOfNotNull drops a missing first name, so an unknown callsign shows on its own.
            listOfNotNull(heard, CallNames.firstName(heard)).joinToString(" ")
        } else ""
        return JSONObject().put("t", "home")
            .put("top", "$topMode · $lockMode")
            .put("big", m.dialVol().toString()).put("label", "Lautstärke")
            .put("gauge", JSONArray().put(m.dialVol()).put(m.dialVolMax()))
            .put("pill", if (tg > 0) tg.toString() else "—")
            .put("pill2", Tgdb.nameOrEmpty(tg))
            .put("accent", if (m.activeTg <= 0) "yellow" else "green")
            // Ring-Farbe = Erreichbarkeit + Betriebszustand.
            .put("ring", when {
                // Offline takes priority over transmit, and transmit over receive.
                !m.sideOnline() -> "off"
                m.anyTx() -> "tx"
                m.anyRx() -> "rx"
                else -> "idle"
            })
            .put("banner", banner)
            .put("muted", if (m.isMuted()) 1 else 0)
    }

    /**
     * Each unit of d moves the volume one step, capped at 15 per event, so d = -20 gives 15
     * decrements; d = 0 skips even the render.
     */
    override fun onTurn(d: Int) { if (d != 0) { repeat(Math.abs(d).coerceAtMost(15)) { m.adjustRxVol(if (d > 0) 1 else -1) }; m.render() } }

    // OK = Ton aus / Ton an (App-Stummschaltung).
    override fun onClick() { m.appMuted = !m.appMuted; m.overlay.show(if (m.appMuted) "🔇 STUMM" else "🔊 TON AN", "TRX-Dial", !m.appMuted, 1200); m.render() }

    override fun onSet(id: String, v: Int) {
        // For vol the target is clamped to 0..dialVolMax and approached one step at a time, with
        // at most 30 steps. For tg, a switch happens only for a positive number other than
        // activeTg. For hold, the toggle happens only when the requested state differs.
        when (id) {
            "vol" -> { var g = 30; while (v.coerceIn(0, m.dialVolMax()) != m.dialVol() && g-- > 0) m.adjustRxVol(if (v > m.dialVol()) 1 else -1) }
            "tg" -> if (v > 0 && v != m.activeTg) m.qsyTo(v)
            "tgmute" -> m.state.tgs.firstOrNull { it.number == m.dialShownTg() }?.let {
                // State is written only on a real change; it then saves, sends the monitor string
                // to the controller if one is set, and refreshes the list.
                if (it.mute != (v != 0)) { it.mute = v != 0; m.state.save(); m.controller?.updateMonitor(m.state.monitorString()); m.refreshTgList() }
            }
            "hold" -> if ((v != 0) != m.holdMode) m.toggleHold()
        }
        // render runs for every id, including unknown ones and sets that change nothing.
        m.render()
    }
}
