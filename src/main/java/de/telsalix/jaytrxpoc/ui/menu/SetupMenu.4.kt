package de.telsalix.jaytrxpoc.ui.menu

import android.content.Context
import android.widget.LinearLayout
import de.telsalix.jaytrxpoc.sstv.SstvSession

class SetupMenu(ctx: Context, private val host: MenuHost) : LinearLayout(ctx) {

    // ── Root ──────────────────────────────────────────────────────────────────────

    /** App version string from PackageManager — "?" if unavailable. */
    private fun appVersion(): String {
        return try {
            // versionName may be null. A lookup failure such as NameNotFoundException also falls
            // back to "?".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
        } catch (_: Exception) { "?" }
    }

    private fun rootPage(): Page = Page("SETUP") {
        // Captured once per build, so the toggle acts on the state shown on screen, not on
        // whatever it is at the moment of selection.
        val connected = host.anyConnected()
        listOf(
            MenuItem(
                "Netzwerk",
                host.state.active?.name ?: "—",
                color = 0xFF3EE08A.toInt(),
                onSelect = { networkAction() }
            ),
            // Connection — on/off toggle.
            MenuItem(
                "Verbindung",
                (if (connected) "● trennen" else "○ verbinden") +
                if (host.state.dmrEnabled) " · ${host.connLabel()}" else "",
                color = if (connected) 0xFF3EE08A.toInt() else 0xFF8FA9B6.toInt(),
                showOnOnlyWhenFocused = host.state.dmrEnabled,
                showOffOnlyWhenFocused = host.state.dmrEnabled,
                onSelect = { connectAction(connected) }
            ),
            // Auto-connect toggle.
            toggle("Auto-Verbinden", host.state.autoConnect, onToggle = { autoConnectAction(it) }),
            MenuItem(
                "TG-Verwaltung",
                "${host.state.tgs.size} TGs",
                color = 0xFFFFC21E.toInt(),
                onSelect = { tgAction() }
            ),
            MenuItem(
                "Buddyliste",
                host.state.buddies.size.toString(),
                color = 0xFF7FC4F5.toInt(),
                onSelect = { buddyAction() }
            ),
            MenuItem("Audio", "", onSelect = { audioAction() }),
            MenuItem(
                "Position",
                host.state.posSource.label,
                onSelect = { positionAction() }
            ),
            MenuItem(
                "APRS",
                if (host.state.aprsEnabled) "● an" else "○ aus",
                color = if (host.state.aprsEnabled) 0xFF3EE08A.toInt() else 0xFF8FA9B6.toInt(),
                onSelect = { aprsAction() }
            ),
            // DMR — local master toggle (on/off).
            MenuItem(
                "DMR",
                if (host.state.dmrEnabled) "● an" else "○ aus",
                color = if (host.state.dmrEnabled) 0xFF3EE08A.toInt() else 0xFF8FA9B6.toInt(),
                onSelect = { dmrAction() }
            ),
            // Chat — master toggle.
            toggle("Chat", host.state.chatEnabled, onToggle = { chatAction(it) }),
            toggle(
                "SSTV", SstvSession.enabled,
                onToggle = { on -> SstvSession.enabled = on },
            ),
            toggle(
                "SSTV vom Server", SstvSession.serverOn,
                onToggle = { on -> SstvSession.serverOn = on },
            ),
            with(SstvSession) {
                // Cycles through AUTO_DELETE_CHOICES in the given direction, wrapping around.
                fun step(dir: Int) {
                    val choices = AUTO_DELETE_CHOICES
                    // choices must be non-empty. A value not in the list (indexOf gives -1) is
                    // treated as index 0. Adding choices.size keeps the sum non-negative for dir =
                    // -1, so with 4 choices at index 0 stepping left gives (0 - 1 + 4) % 4 = 3,
                    // the last entry.
                    autoDeleteDays = choices[(choices.indexOf(autoDeleteDays).coerceAtLeast(0) + dir + choices.size) % choices.size]
                    // Redraw so the label and colour show the newly chosen value.
                    render()
                }
                MenuItem(
                    "SSTV: Empfangene löschen",
                    autoDeleteLabel(autoDeleteDays),
                    color = if (autoDeleteDays > 0) 0xFFFFC21E.toInt() else 0xFF8FA9B6.toInt(),
                    onSelect = { step(1) },
                    onLeft = { step(-1) },
                    onRight = { step(1) },
                )
            },
            MenuItem("Bedienung", "", onSelect = { operationAction() }),
            MenuItem(
                "Sicherung",
                "",
                color = 0xFF8FD0F8.toInt(),
                onSelect = { backupAction() }),
            // Install action when an update is known, otherwise a manual check.
            run {
                // A non-null result is shown as the value of the install entry.
                val available = host.updateInfo()
                if (available != null) {
                    MenuItem(
                        "▸ Update installieren", available,
                        color = 0xFF3EE08A.toInt(),
                        onSelect = { installUpdateAction() },
                    )
                } else {
                    MenuItem(
                        "Auf Updates prüfen", "",
                        color = 0xFF8FD0F8.toInt(),
                        onSelect = { checkUpdateAction() },
                    )
                }
            },
            // Battery optimization — warning colour when the app isn't unrestricted.
            run {
                // Read at build time, so the label follows a permission change only after the page
                // is rebuilt.
                val ok = host.batteryUnrestricted()
                MenuItem(
                    "Akku & Hintergrund",
                    if (ok) "ok" else "⚠ optimiert",
                    color = if (ok) 0xFF3EE08A.toInt() else 0xFFFFC21E.toInt(),
                    onSelect = { batteryAction() },
                )
            },
            MenuItem(
                "Mitteilungen",
                notifySummary(),
                color = 0xFF8FD0F8.toInt(),
                onSelect = { notifyAction() },
            ),
            MenuItem(
                "Datenverbrauch",
                trafficShort(),
                color = 0xFF8FD0F8.toInt(),
                onSelect = { trafficAction() },
            ),
            MenuItem(
                "Debug-Log",
                "läuft im Hintergrund",
                color = 0xFF8FD0F8.toInt(),
                onSelect = { debugLogAction() },
            ),
            MenuItem(
                "App beenden",
                "",
                color = 0xFFFF8A8A.toInt(),
                onSelect = { quitAction() },
            ),
            // Version — last entry, read each time the page is built.
            MenuItem(
                "Version",
                appVersion(),
                color = 0xFF8FA9B6.toInt(),
                enabled = false,
            ),
        )
    }

    // Backups loaded asynchronously by loadBackupsAsync(); null = not yet loaded.
    @Volatile private var cachedBackups: List<java.io.File>? = null

    private fun loadBackupsAsync() {
        // The directory listing runs off the UI thread. The thread is a daemon so it never keeps
        // the process alive.
        Thread {
            val list = try {
                host.state.listBackups()
            } catch (_: Exception) {
                emptyList()
            }
            // post() runs this on the UI thread, so the field write and refresh() never race the
            // menu build. A failed listing arrives as an empty list, so the hint reads "keine
            // Backups" instead of staying on "lade Backups …" forever.
            post {
                cachedBackups = list
                refresh()
            }
        }.apply { isDaemon = true }.start()
    }

    // ── Backup & Restore ──────────────────────────────────────────────────────────

    private fun backupPage(): Page = Page("SICHERUNG") {
        val state  = host.state
        val items  = mutableListOf<MenuItem>()
        // The storage access entry only shows while access hasn't been granted.
        if (!state.canAccessStorage()) {
            // Both focus flags are set, so the value text appears only while this entry is
            // focused.
            items.add(MenuItem(
                "⚠ Speicherzugriff erlauben",
                "einmalig, für Backups",
                color = 0xFFFFC21E.toInt(),
                showOnOnlyWhenFocused = true, showOffOnlyWhenFocused = true,
                onSelect = { storageAction() },
            ))
        }
        items.add(MenuItem("▸ Backup erstellen", "in den Download-Ordner",
            color = 0xFF3EE08A.toInt(), showOnOnlyWhenFocused = true, showOffOnlyWhenFocused = true,
            onSelect = { backupNowAction(state) }))

        // Read the volatile field once so the hint and the file entries below come from the same
        // list, even if a load finishes during this build.
        val loaded = cachedBackups
        val hint   = when {
            // Missing storage access takes priority over the load state, so the hint points to the
            // grant entry first.
            !state.canAccessStorage() -> "erst oben Speicherzugriff erlauben"
            loaded == null            -> "lade Backups …"
            loaded.isEmpty()          -> "keine Backups im Download-Ordner"
            else                      -> "${loaded.size} Backup${if (loaded.size == 1) "" else "s"} im Download-Ordner"
        }
        // Disabled header entry that carries the status hint. The backup files follow it.
        items.add(MenuItem("Wiederherstellen", hint,
            color = 0xFF8FA9B6.toInt(), enabled = false, showOffOnlyWhenFocused = true))

        // Nothing is listed until the first load finishes. An empty result adds no entries.
        if (loaded != null) {
            loaded.forEach { file ->
                items.add(MenuItem(
                    state.backupLabel(file), "›",
                    color = 0xFF8FD0F8.toInt(), showOnOnlyWhenFocused = true,
                    onSelect = { fileAction(file) }))
            }
        }
        items
    }

    /**
     * The file comes from the cached list and is captured in the restore and delete actions for
     * this page.
     */
    private fun backupDetailPage(f: java.io.File): Page = Page("BACKUP") {
        val state = host.state
        listOf(
            MenuItem(state.backupLabel(f), f.name,
                color = 0xFFCFE8F5.toInt(), enabled = false, showOffOnlyWhenFocused = true),
            MenuItem("▸ Wiederherstellen", "aktuelle Einstellungen ersetzen",
                color = 0xFF3EE08A.toInt(), showOnOnlyWhenFocused = true, showOffOnlyWhenFocused = true,
                onSelect = { restoreAction(state, f) }),
            MenuItem("✕ Löschen", "Backup-Datei entfernen",
                color = 0xFF8FA9B6.toInt(), showOnOnlyWhenFocused = true, showOffOnlyWhenFocused = true,
                onSelect = { deleteBackupAction(state, f) }),
        )
    }

    // ── Networks ──────────────────────────────────────────────────────────────────

    private fun networkPage(): Page = Page("NETZWERK") {
        val items = mutableListOf<MenuItem>()
        val state = host.state

        // The FM and DMR link toggles only show while DMR is enabled.
        if (state.dmrEnabled) {
            items.add(MenuItem("Funknetz verbinden",
                if (state.connectFm) "● an" else "aus",
                color = if (state.connectFm) 0xFF3EE08A.toInt() else 0xFF8FA9B6.toInt(),
                onSelect = { connectFmAction(state) }))
            items.add(MenuItem("DMR verbinden",
                if (state.connectDmr) "● an" else "aus",
                color = if (state.connectDmr) 0xFF8FD0F8.toInt() else 0xFF8FA9B6.toInt(),
                onSelect = { connectDmrAction(state) }))
        }

        // The index is passed to profileAction and compared with activeProfile, so it must match
        // the profile list order.
        host.state.profiles.forEachIndexed { idx, prof ->
            val active = idx == host.state.activeProfile
            // The connected state is shown only for the active profile. Other profiles read
            // "auswählen".
            items.add(MenuItem(prof.name,
                if (active && host.isConnected()) "● verbunden" else if (active) "● aktiv" else "auswählen",
                color = if (active) 0xFF3EE08A.toInt() else 0xFF8FA9B6.toInt(),
                onSelect = { profileAction(idx) }))
        }
        items.add(MenuItem("+ Netz hinzufügen", "",
            color = 0xFF8FD0F8.toInt(),
            onSelect = { addNetworkAction() }))
        items
    }

}
