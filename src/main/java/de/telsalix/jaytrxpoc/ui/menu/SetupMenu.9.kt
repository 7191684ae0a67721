package de.telsalix.jaytrxpoc.ui.menu

import android.content.Context
import android.widget.LinearLayout
import de.telsalix.jaytrxpoc.audio.RingPlayer
import de.telsalix.jaytrxpoc.data.OrientationMode
import de.telsalix.jaytrxpoc.data.PttMode
import de.telsalix.jaytrxpoc.data.ScreenSaver
import de.telsalix.jaytrxpoc.hw.CubeLink
import de.telsalix.jaytrxpoc.hw.PocLeds
import de.telsalix.jaytrxpoc.ui.Theme

class SetupMenu(context: Context, private val host: MenuHost) : LinearLayout(context) {

    companion object {

        private class Resume(val steps: List<Pair<Int, String>>, val titles: List<String>, val sel: Int)

    }

    /**
     * Every row reads from the current host.state. Rows guarded by state, such as delay, bar side,
     * size, CW, speech and cube mode, appear only for the values present when the list is built.
     */
    private fun controlPage() = Page("BEDIENUNG") {
        val s = host.state
        buildList {
            add(MenuItem("TG-Wechsel", s.tgChangeMode.label, 0xFF8FD0F8.toInt(),
                action = { host.cycleTgChangeMode(1) },
                onLeft = { host.cycleTgChangeMode(-1) },
                onRight = { host.cycleTgChangeMode(1) }))
            add(MenuItem("Tastentest", "Codes anzeigen", 0xFF8FD0F8.toInt(),
                action = { host.openKeycodeTest() }))
            add(toggle("Symbol „JaYTrX PTT“", s.pttLauncher,
                "für Bixby-Taste & Co. (Senden an/aus)") { v ->
                s.pttLauncher = v
                host.applyPttLauncher()
            })
            add(MenuItem("PTT-Modus", s.pttMode.label, 0xFF8FD0F8.toInt(),
                action = { host.cyclePttMode(1) },
                onLeft = { host.cyclePttMode(-1) },
                onRight = { host.cyclePttMode(1) }))
            // The toggle delay is offered only on touch devices in TOGGLE mode. It is stepped in
            // 100 ms units through the host setter.
            if (Theme.isTouch() && s.pttMode == PttMode.TOGGLE)
                add(stepper("PTT-Verzögerung", pttDelayLabel(s.pttToggleDelayMs),
                    { host.setPttToggleDelay(s.pttToggleDelayMs - 100) },
                    { host.setPttToggleDelay(s.pttToggleDelayMs + 100) }))
            if (Theme.isTouch())
                add(toggle("Display-PTT aus", s.hideTouchPtt) { v -> s.hideTouchPtt = v; host.applyPttStyle() })
            // Stil und Detail-Zeilen (Seite/Größe) nur, solange der Display-PTT sichtbar ist.
            if (Theme.isTouch() && !s.hideTouchPtt) {
                add(MenuItem("PTT-Stil", pttStyleLabel(), 0xFF8FD0F8.toInt(),
                    action = { host.cyclePttStyle(1) },
                    onLeft = { host.cyclePttStyle(-1) },
                    onRight = { host.cyclePttStyle(1) }))
                // The bar-side row exists only for PTT style 1. Every input simply flips the side
                // and reapplies the style.
                if (s.pttStyle == 1)
                    add(MenuItem("Balken-Seite", if (s.pttEdgeLeft) "links" else "rechts", 0xFF8FD0F8.toInt(),
                        action = { s.pttEdgeLeft = !s.pttEdgeLeft; host.applyPttStyle() },
                        onLeft = { s.pttEdgeLeft = !s.pttEdgeLeft; host.applyPttStyle() },
                        onRight = { s.pttEdgeLeft = !s.pttEdgeLeft; host.applyPttStyle() }))
                // The size row exists only for PTT style 2 and steps by 5.
                if (s.pttStyle == 2)
                    add(stepper("PTT-Größe", s.floatPttSize.toString(),
                        { host.setFloatPttSize(s.floatPttSize - 5) },
                        { host.setFloatPttSize(s.floatPttSize + 5) }))
            }
            add(toggle("PTT im Hintergrund", s.pttInBackground) { v ->
                s.pttInBackground = v
                host.applyPttInBackground()
            })
            // A key code of 0 means no hardware key has been learned yet.
            add(MenuItem("PTT-Taste (HW)", if (s.pttKeyCode != 0) "Taste ${s.pttKeyCode}" else "anlernen",
                0xFF8FD0F8.toInt(),
                action = { host.requestPttKeyCapture() }))
            // This shows the stored device name, falls back to the MAC when the name is blank, and
            // shows "einrichten" when no MAC is set.
            add(MenuItem("Bluetooth-PTT", if (s.blePttMac.isNotBlank()) s.blePttName.ifBlank { s.blePttMac } else "einrichten",
                0xFF8FD0F8.toInt(),
                action = { host.openBlePtt() }))
            // Select plays a preview of the current tone, while left and right change it.
            add(MenuItem("PTT-Ton", s.pttToneLabel(), 0xFF8FD0F8.toInt(),
                action = { host.playPttTone(0, true, null) },
                onLeft = { host.cyclePttTone(-1) },
                onRight = { host.cyclePttTone(1) }))
            add(stepper("PTT-Ton Lautst.", "${s.pttToneVolume} %", { host.setPttToneVolume(s.pttToneVolume - 10) }, { host.setPttToneVolume(s.pttToneVolume + 10) }))
            add(toggle("PTT-Release-Ton", s.rogerBeep, set = { v -> s.rogerBeep = v }))
            add(toggle("RX Beep", s.rxBeep, set = { v -> s.rxBeep = v }))
            add(MenuItem("Talker-Stop-Ton", s.rxEndToneLabel(), 0xFF8FD0F8.toInt(),
                action = { host.previewRxEndTone() },
                onLeft = { host.changeRxEndTone(-1) },
                onRight = { host.changeRxEndTone(1) }))
            // The CW text row appears only when the talker-stop tone is 3.
            if (s.rxEndTone == 3)
                add(MenuItem("CW-Zeichen", s.rxEndCw.ifBlank { "—" }, 0xFFCFE8F5.toInt(),
                    action = { host.promptRxEndCw(s.rxEndCw) }))
            add(toggle("Call/TG-Ansage", s.announceCall, set = { v -> s.announceCall = v }))
            // Rate and volume rows are shown only while announcements are on.
            if (s.announceCall) {
                add(stepper("Ansage-Tempo", "${s.ttsRate} %", { host.setTtsRate(s.ttsRate - 10) }, { host.setTtsRate(s.ttsRate + 10) }))
                add(stepper("Ansage-Lautst.", "${s.ttsVolume} %", { host.setTtsVolume(s.ttsVolume - 10) }, { host.setTtsVolume(s.ttsVolume + 10) }))
            }
            add(toggle("Buddy-Meldung", s.buddyOnlineAlert, set = { v -> s.buddyOnlineAlert = v }))
            add(toggle("Buddy-Online-Ton", s.buddyOnlineBeep, set = { v -> s.buddyOnlineBeep = v }))
            add(MenuItem("Einzelruf-Klingelton", RingPlayer.labelOf(s.privCallTone), 0xFFFFC21E.toInt(),
                action = { host.playPrivCallTone(false) },
                onLeft = { host.cyclePrivCallTone(-1) },
                onRight = { host.cyclePrivCallTone(1) }))
            add(toggle("Wake on RX", s.wakeOnRx, set = { v -> s.wakeOnRx = v }))
            add(toggle("Statusleiste", s.statusBar, set = { v -> s.statusBar = v; host.applyStatusBar() }))
            add(toggle("Datensparen", s.dataSaver, set = { v -> s.dataSaver = v; host.applyDataSaver() }))
            add(toggle("Auto-Dim", s.autoDim, set = { v -> s.autoDim = v }))
            // This changes the state directly, with no host setter and no clamp here. Any value of
            // 0 or below reads "nie", so stepping 5 → 0 → -5 keeps showing "nie".
            add(stepper("Dim-Timeout", if (s.dimTimeoutSec <= 0) "nie" else "${s.dimTimeoutSec}s", { s.dimTimeoutSec -= 5 }, { s.dimTimeoutSec += 5 }))
            // Like the dim timeout, this is stepped in place without a bound. Any value of 0 or
            // below is labelled "aus".
            add(stepper("Display aus nach", if (s.autoBlackoutSec <= 0) "aus" else "${s.autoBlackoutSec}s", { s.autoBlackoutSec -= 5 }, { s.autoBlackoutSec += 5 }))
            add(stepper("TOT", "${s.totSeconds}s", { host.setTot(s.totSeconds - 5) }, { host.setTot(s.totSeconds + 5) }))
            add(stepper("Auto-Aus bei Stille", if (s.voxTimeoutSec <= 0) "aus" else "${s.voxTimeoutSec}s", { host.setVoxTimeout(s.voxTimeoutSec - 1) }, { host.setVoxTimeout(s.voxTimeoutSec + 1) }))
            add(stepper("Scan-Timer", if (s.idleTimeout > 0) "${s.idleTimeout}s" else "aus", { host.setIdleTimeout(s.idleTimeout - 10) }, { host.setIdleTimeout(s.idleTimeout + 10) }))
            // A dwell of 0 or below is shown as "Busy". The value is stepped by 1 s directly on
            // the state.
            add(stepper("Live-Scanner Verweil", if (s.liveDwellSec <= 0) "Busy" else "${s.liveDwellSec}s",
                { s.liveDwellSec -= 1 }, { s.liveDwellSec += 1 }))
            // Nach Live-Scan: bleiben oder wohin zurück
            add(MenuItem("Scan-Ansicht", s.scanReturnView.label, 0xFF8FD0F8.toInt(),
                action = { host.cycleScanReturn(1) },
                onLeft = { host.cycleScanReturn(-1) },
                onRight = { host.cycleScanReturn(1) }))
            add(MenuItem("QSY-Mitwandern", s.qsyFollowMode.label, 0xFF8FD0F8.toInt(),
                action = { host.cycleFollowMode(1) },
                onLeft = { host.cycleFollowMode(-1) },
                onRight = { host.cycleFollowMode(1) }))
            if (Theme.isTouch()) add(MenuItem("Ausrichtung", s.orientationMode.label, 0xFF8FD0F8.toInt(),
                action = { host.cycleOrientation(1) },
                onLeft = { host.cycleOrientation(-1) },
                onRight = { host.cycleOrientation(1) }))
            if (Theme.isTouch()) {
                add(stepper("Zoom Hochformat", "${s.zoomPort} %", { host.setZoom(true, s.zoomPort - 5) }, { host.setZoom(true, s.zoomPort + 5) }))
                add(stepper("Zoom Querformat", "${s.zoomLand} %", { host.setZoom(false, s.zoomLand - 5) }, { host.setZoom(false, s.zoomLand + 5) }))
            }
            // Landscape layout choice is hidden when orientation is fixed to portrait.
            if (Theme.isTouch() && s.orientationMode != OrientationMode.PORTRAIT)
                add(MenuItem("Quer-Layout", s.landscapeVariant.label, 0xFF8FD0F8.toInt(),
                    action = { host.cycleLandscape(1) },
                    onLeft = { host.cycleLandscape(-1) },
                    onRight = { host.cycleLandscape(1) }))
            add(MenuItem("Screensaver", s.screenSaver.label, 0xFF8FD0F8.toInt(),
                action = { host.cycleScreensaver(1) },
                onLeft = { host.cycleScreensaver(-1) },
                onRight = { host.cycleScreensaver(1) }))
            add(MenuItem("Tastensperre", "🔒 sperren", 0xFFFFC21E.toInt(),
                action = { host.lockNow() }))
            add(toggle("PTT trotz Sperre", s.pttWhenLocked,
                "Sendetaste bei gesperrtem Display", set = { v -> s.pttWhenLocked = v }))
            // LED-Anzeige – nur wenn die Geräte-LEDs ansteuerbar sind.
            if (PocLeds.supported) {
                add(toggle("Geräte-LED", s.ledTxRx, "rot beim Senden, grün beim Empfang",
                    set = { v -> s.ledTxRx = v }))
                add(MenuItem("LED testen", "4 s rot, 4 s grün", 0xFF8FA9B6.toInt(),
                    action = { host.testLedStrobe() }))
            }
            // The subtitle shows the live dial status only while the dial is enabled. applyDial
            // runs before the OSD message.
            add(toggle("TRX-Dial", s.dialEnabled,
                if (s.dialEnabled) host.dialStatus() else "BLE-Drehregler",
                set = { v ->
                    s.dialEnabled = v
                    host.applyDial()
                    if (v) host.showOsd("TRX-Dial wird verbunden …", true) else host.showOsd("TRX-Dial getrennt", false)
                }))
            // Cube mode counts as on whenever cubeMode is non-zero. Enabling sends the current
            // mode with sendDigi before enableCube. Disabling sends 0 first, then disables the
            // cube and reapplies the vocoder setting.
            add(toggle("SvxCube", s.cubeMode != 0,
                if (s.cubeMode != 0) host.cubeStatus() else "Bluetooth-Link zum Cube",
                set = { v ->
                    if (v) { CubeLink.sendDigi(s.cubeMode); host.enableCube()
                             host.showOsd("SvxCube verbindet …", true) }
                    else { CubeLink.sendDigi(0); host.disableCube()
                           host.applyVocoderSetting(); host.showOsd("SvxCube getrennt", false) }
                }))
            if (s.cubeMode != 0)
                // The index is clamped to 1..3 only for the label, so a stored cubeSel outside
                // that range still shows a mode instead of indexing past MODES. The value passed
                // to setCubeSel is the raw step, for example 3 + 1 = 4.
                add(MenuItem("SvxCube-Betriebsart",
                    CubeLink.MODES[s.cubeSel.coerceIn(1, 3)], 0xFFCFE8F5.toInt(),
                    action = { host.setCubeSel(s.cubeSel + 1) },
                    onLeft = { host.setCubeSel(s.cubeSel - 1) },
                    onRight = { host.setCubeSel(s.cubeSel + 1) }))
            add(MenuItem("Display aus", "🌙 Funk läuft", 0xFF8FD0F8.toInt(),
                action = { host.blackOut() }))
            // Zusatzzeile je nach gewähltem Screensaver
            when (s.screenSaver) {
                ScreenSaver.TEXT -> add(MenuItem("Text", s.screenSaverText.ifBlank { "—" }, 0xFFCFE8F5.toInt(),
                    action = { host.promptScreenSaverText(s.screenSaverText) }))
                ScreenSaver.QRG -> add(MenuItem("Frequenz", s.screenSaverQrg.ifBlank { "—" }, 0xFFCFE8F5.toInt(),
                    action = { host.promptScreenSaverQrg(s.screenSaverQrg) }))
                else -> {}
            }
            // The clear row exists only when a key has been learned.
            if (s.pttKeyCode != 0)
                // Key code and label are cleared together so no stale label survives. markDirty
                // comes after updateState so the cleared state is the one marked.
                add(MenuItem("PTT-Taste löschen", "Taste ${s.pttKeyCode}", 0xFF8FA9B6.toInt(),
                    action = { host.updateState { state = state.copy(pttKeyCode = 0, pttKeyLabel = "") }
                               host.markDirty(); host.toast("PTT-Taste gelöscht") }))
        }
    }

}
