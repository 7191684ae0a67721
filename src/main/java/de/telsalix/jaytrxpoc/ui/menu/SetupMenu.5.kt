package de.telsalix.jaytrxpoc.ui.menu

import android.content.Context
import android.widget.LinearLayout
import de.telsalix.jaytrxpoc.data.LiveServers
import de.telsalix.jaytrxpoc.data.NetworkProfile
import de.telsalix.jaytrxpoc.data.PositionSource
import de.telsalix.jaytrxpoc.data.ReflectorPresets

class SetupMenu(ctx: Context, private val host: MenuHost) : LinearLayout(ctx) {

    private val pages = ArrayDeque<Page>()
    private val selStack = ArrayDeque<Int>(listOf(0))

    /** Manuell eingetragener Reflektor-Host je Netzwerk-Index – bleibt über Zyklus-Wechsel erhalten. */
    private val customHost = HashMap<Int, Pair<String, Int>>()   // idx → (host, port)

    /** Ein Netzwerk-Profil; Host/Port nur bei manuellem Server (kein Preset). */
    private fun profilePage(idx: Int) = Page("PROFIL") {
        val state = host.state
        // A missing profile index gives an empty page.
        val p = state.profiles.getOrNull(idx) ?: return@Page emptyList<MenuItem>()
        listOfNotNull(
            MenuItem("▸ Verbinden", "", -12656502, false, null, false, false, false, false, 0, 0, profileConnect(idx)),
            MenuItem("Netz-Name", p.name, 0xFFCFE8F5.toInt(), false, null, false, true, true, false, 0, 0, profileNameEdit(p)),
            MenuItem("Server", ReflectorPresets.match(p.host, p.tcpPort)?.let { "${it.label} · ${it.port}" } ?: "Custom",
                if (ReflectorPresets.match(p.host, p.tcpPort) != null) -8403723 else -7352072, false, null,
                false, false, false, false, 0, 0,
                { cycleServer(idx, +1) }, { cycleServer(idx, +1) }, { cycleServer(idx, -1) }),
            // Host/Port nur bei Custom-Server
            (if (ReflectorPresets.match(p.host, p.tcpPort) != null) null
                else MenuItem("Host", p.host.ifBlank { "—" }, -7362122, false, null, false, true, true, false, 0, 0, profileHostEdit(p))),
            (if (ReflectorPresets.match(p.host, p.tcpPort) != null) null
                else MenuItem("Port", p.tcpPort.toString(), 0, false, null, false, false, false, false, 0, 0, profilePortEdit(p))),
            MenuItem("Call", p.call, 0xFFCFE8F5.toInt(), false, null, false, false, false, false, 0, 0, profileCallEdit(p)),
            MenuItem("Auth-Key", if (p.authKey.isBlank()) "—" else "••••••", 0, false, null, false, false, false, false, 0, 0, profileAuthKeyEdit(p)),
            MenuItem("Default TG", p.primaryTg.toString(), 0xFFFFC21E.toInt(), false, null, false, false, false, false, 0, 0, profileTgEdit(p)),
            MenuItem("Funknetz-ID", state.funknetzId.ifBlank { "—" }, 0xFFCFE8F5.toInt(), false, null, false, false, false, false, 0, 0, funknetzIdEdit()),
            MenuItem("Cluster-TG", if (p.clusterTg >= 1) p.clusterTg.toString() else "—", 0xFFFFC21E.toInt(), false, null, false, false, false, false, 0, 0, clusterTgEdit(p)),
            MenuItem("Name", p.opName, -7362122, false, null, false, true, true, false, 0, 0, profileOpNameEdit(p)),
            MenuItem("Ort", p.location, -7362122, false, null, false, true, true, false, 0, 0, profileLocationEdit(p)),
            MenuItem("Webseite", p.website.ifBlank { "funk.example/app" },
                if (p.website.isBlank()) -7362122 else -15842, false, null, false, false, false, false, 0, 0, profileWebsiteEdit(p)),
            MenuItem("Live-Server", LiveServers.labelOf(p.liveServerKey),
                if (LiveServers.byKey(p.liveServerKey) != null) -8403723 else -7362122, false, null,
                false, false, false, false, 0, 0,
                { cycleLiveServer(idx, +1) }, { cycleLiveServer(idx, +1) }, { cycleLiveServer(idx, -1) }),
            // Verwaltung — ganz unten
            MenuItem("Profil kopieren", "neues aus vorhandenen erstellen", -7352072, false, null, false, false, true, false, 0, 0, { copyProfile(idx) }),
            MenuItem("\u2715 Netzwerk löschen", "", -30070, false, null, false, false, false, false, 0, 0, { deleteProfile(idx) }),
        )
    }

    /** Profil klonen, ans Listenende anhängen, Kopie öffnen. */
    private fun copyProfile(idx: Int) {
        val state = host.state
        val src = state.profiles.getOrNull(idx) ?: return
        // A serialize/deserialize round trip yields a separate profile; if deserialize returns
        // null, nothing is added.
        val c  = NetworkProfile.deserialize(src.serialize()) ?: return
        // The name is capped at 40 characters after " Kopie" is appended.
        c.name = ("${src.name.trim()} Kopie").take(40)
        state.profiles.add(c)
        state.save()
        // The current profile page is swapped for the copy's page rather than stacked above it;
        // pages and selStack are always popped together.
        pages.removeLast(); selStack.removeLast()
        push(profilePage(state.profiles.size - 1))
        host.notify("KOPIERT", c.name)
    }

    private fun deleteProfile(idx: Int) {
        val state = host.state
        // At least one profile must always remain.
        if (state.profiles.size <= 1) { host.notify("NICHT MÖGLICH", "letztes Netzwerk"); return }
        val name = state.profiles.getOrNull(idx)?.name ?: ""
        state.profiles.removeAt(idx)
        // Keep the active index in range when the last profile is removed.
        if (state.activeProfile >= state.profiles.size) state.activeProfile = state.profiles.size - 1
        state.save()
        // The root page is never popped.
        if (pages.size > 1) { pages.removeLast(); selStack.removeLast() }
        render()
        host.notify("GELÖSCHT", name.ifBlank { "Netzwerk" })
    }

    /**
     * Steps of 1 below 10 and of 5 from 10, clamped to 1..60: 9 → 10, 10 → 15, 58 → 60.
     */
    private fun aprsIntervalUp(cur: Int) = (if (cur < 10) cur + 1 else cur + 5).coerceIn(1, 60)
    /**
     * Mirror of the step up: 15 → 10, 10 → 9, 1 stays 1.
     */
    private fun aprsIntervalDown(cur: Int) = (if (cur <= 10) cur - 1 else cur - 5).coerceIn(1, 60)

    /** Reflektor-Eintrag durchschalten — in der Liste UND Custom. */
    private fun cycleServer(idx: Int, delta: Int) {
        val p = host.state.profiles.getOrNull(idx) ?: return
        val count = ReflectorPresets.all.size + 1                // +1 = Custom am Ende
        // Custom is the last slot, index count - 1, after the presets; a host/port pair that
        // matches no preset lands there.
        val now = ReflectorPresets.match(p.host, p.tcpPort)?.let { ReflectorPresets.all.indexOf(it) } ?: (count - 1)
        // Store the manual host before switching to a preset, so cycling back to Custom restores
        // it; customHost lives only in memory.
        if (now == count - 1) customHost[idx] = p.host to p.tcpPort   // Custom merken, bevor wir weiterschalten
        // Adding count keeps the sum non-negative before %, which in Kotlin takes the sign of the
        // left side; with 3 presets (count 4), stepping -1 from 0 gives (0 - 1 + 4) % 4 = 3,
        // Custom, and +1 from Custom gives (3 + 1 + 4) % 4 = 0.
        val next = (now + delta + count) % count
        if (next == count - 1) {                                 // → Custom: gemerkten Host wiederherstellen
            // With nothing stored for this index, Custom starts with an empty host and port 5300.
            val (h, port) = customHost[idx] ?: ("" to 5300)
            // The UDP port is always set equal to the TCP port.
            p.host = h; p.tcpPort = port; p.udpPort = port
        } else {                                                 // → Reflektor-Liste
            val pr = ReflectorPresets.all[next]
            p.host = pr.host; p.tcpPort = pr.port; p.udpPort = pr.port
        }
        host.state.save()
        render()
    }

    /** Live-Server-Eintrag durchschalten; beim aktiven Profil sofort übernehmen. */
    private fun cycleLiveServer(idx: Int, delta: Int) {
        val p = host.state.profiles.getOrNull(idx) ?: return
        val keys = LiveServers.cycleKeys()
        // An unknown key counts as the first entry, so stepping +1 from it selects the second key.
        val now  = keys.indexOf(p.liveServerKey).coerceAtLeast(0)
        p.liveServerKey = keys[(now + delta + keys.size) % keys.size]
        host.state.save()
        // Only the active profile applies the new live server right away.
        if (idx == host.state.activeProfile) host.applyLiveServer()
    }

    // ── APRS-MSG-Vorlagen ──────────────────────────────────────

    private fun aprsTemplatesPage() = Page("APRS MSG") {
        val list = mutableListOf<MenuItem>()
        val tpls = host.state.aprsTemplates
        if (tpls.isEmpty()) list += MenuItem("keine Vorlagen", "unten hinzufügen", -7362122, false)
        tpls.forEachIndexed { i, t ->
            list += MenuItem(t.take(28), "ändern/löschen", -15842, false, null, false, false, false, false, 0, 0, { push(aprsTemplateEditPage(i)) })
        }
        list += MenuItem("+ Vorlage hinzufügen", "", -7352072, false, null, false, false, false, false, 0, 0, aprsTemplateAdd())
        list
    }

    private fun aprsTemplateEditPage(index: Int) = Page("VORLAGE") {
        val tpls = host.state.aprsTemplates
        // An index out of range shows an empty text.
        val t = tpls.getOrNull(index) ?: ""
        listOf(
            MenuItem("Text", t.take(28), 0xFFCFE8F5.toInt(), false, null, false, false, false, false, 0, 0, aprsTemplateTextEdit(t, index, tpls)),
            MenuItem("▲ nach oben", "", -7362122, index > 0, null, false, false, false, false, 0, 0, aprsTemplateMoveUp(index, tpls)),
            MenuItem("✕ Vorlage löschen", "", -30070, false, null, false, false, false, false, 0, 0, aprsTemplateDelete(index, tpls)),
        )
    }

    // ── GPS / Position ──

    private fun positionPage() = Page("POSITION") {
        val state = host.state
        // "GPS aktiv" needs both the GPS source and auto-update; otherwise the status reads as a
        // fixed position.
        val autoOn = state.posSource == PositionSource.GPS && state.posAutoUpdate
        listOfNotNull(
            MenuItem("Quelle", state.posSource.label, -7352072, false, null, false, false, false, false, 0, 0,
                { cyclePosSource(+1) }, { cyclePosSource(+1) }, { cyclePosSource(-1) }),
            MenuItem("Auto-Update", if (state.posAutoUpdate) "an" else "aus", if (state.posAutoUpdate) -12656502 else -7362122, false, null,
                false, false, false, false, 0, 0, posAutoTap(), posAutoNext(), posAutoPrev()),
            MenuItem("Breite (lat)", if (state.hasPosition) "%.4f".format(state.posLat) else "—", 0,
                state.posSource == PositionSource.MANUAL, null, false, false, false, false, 0, 0, latEdit()),
            MenuItem("Länge (lon)", if (state.hasPosition) "%.4f".format(state.posLon) else "—", 0,
                state.posSource == PositionSource.MANUAL, null, false, false, false, false, 0, 0, lonEdit()),
            MenuItem("Locator", if (state.hasPosition) state.posLocator else "—", -3151627, false),
            MenuItem("Status",
                when {
                    // A missing position takes priority over both other states.
                    !state.hasPosition -> "⚠ Position setzen!"
                    autoOn -> "◉ GPS aktiv"
                    else -> "◉ feste Position"
                },
                when {
                    !state.hasPosition -> 0xFFE24B4A.toInt()
                    autoOn -> -12656502
                    else -> -7362122
                },
                false),
            if (!state.hasPosition) MenuItem("Hinweis", "GPS an oder Quelle=manuell", -7362122, false) else null,
        )
    }

    private fun cyclePosSource(delta: Int) {
        val values = PositionSource.values()
        // Wraps in both directions through the PositionSource order.
        val i = (host.state.posSource.ordinal + delta + values.size) % values.size
        host.state.posSource = values[i]
        host.state.save()
        host.applyPosSource()
    }

}
