package de.telsalix.jaytrxpoc.ui.menu

import de.telsalix.jaytrxpoc.data.AppState
import de.telsalix.jaytrxpoc.data.DmrHosts

/**
 * Schmale Brücke zwischen Menü und MainActivity: der Zustand, den die
 * Sub-Seiten anzeigen/ändern, plus die Callbacks, die in die Host-Methoden
 * (MainActivity) führen. Statt des ganzen Activity durchzureichen.
 */
class MenuHost(
    val state: AppState,
    val editText: (String, String, Boolean, (String) -> Unit) -> Unit,
    val reconnect: () -> Unit,          // Verbindung gezielt neu aufbauen
    val sendMonitorLive: () -> Unit,
    val selectPrimaryTg: (Int) -> Unit, // Primär-Talkgroup setzen
    val isConnected: () -> Boolean,
    val anyConnected: () -> Boolean, // irgendwas online (FM o DMR)
    val connLabel: () -> String,
    val connect: () -> Unit,
    val disconnect: () -> Unit,
    val exitApp: () -> Unit,        // App vollständig beenden
    val applyIdleTimeout: () -> Unit,
    val applyAudio: () -> Unit,
    val applyScanView: () -> Unit,
    val applyStatusBar: () -> Unit,
    val applyLiteMode: () -> Unit,
    val applyDataSaver: () -> Unit,
    val applyLiveServer: () -> Unit,
    val applyPttMode: () -> Unit,
    val applyOrientation: () -> Unit,
    val applyZoom: () -> Unit,
    val openKeyTest: () -> Unit,
    val applyTouchPtt: () -> Unit,
    val applyPosSource: () -> Unit,
    val applyManualPos: () -> Unit,
    val beaconNow: () -> Unit,
    val applyAprs: () -> Unit,
    val applyDmr: () -> Unit,
    val dmrStatus: () -> String,
    val dmrAudioStatus: () -> String,   // Status der DMR-RX-Audiokette
    val cycleRadioMode: () -> Unit,
    val applyDmrAudio: () -> Unit,
    // --- Verbindungen ---
    val setConnectFm: (Boolean) -> Unit,   // FM live (de)aktivieren
    val setConnectDmr: (Boolean) -> Unit,  // DMR live (de)aktivieren
    val dmrPrivateTo: () -> Int,           // aktuelles Ziel des DMR-Einzelrufs
    val setDmrPrivateTo: (Int) -> Unit,    // Einzelruf-Ziel setzen
    val md380Status: () -> String,
    val md380Setup: () -> Unit,
    val dmrHostsAge: () -> String,         // DMR-Hostliste: Alter für das Menü
    val dmrHostsDownload: (onDone: (String) -> Unit) -> Unit,  // Liste neu laden
    // DMR-Klingel: Statuszeile + Aktion fuer das Menue
    val dialStatus: () -> String,
    val applyDial: () -> Unit,
    // wie dial
    val cubeStatus: () -> String,
    val applyCube: () -> Unit,
    // Call-Datenbank: Stand-Zeile, Download, Test, Loeschen
    val callDbStatus: () -> String,
    val callDbHasFull: () -> Boolean,
    val callDbDownload: (onDone: (String) -> Unit) -> Unit,
    val callDbTest: (onDone: (String) -> Unit) -> Unit,
    val callDbDelete: () -> Unit,
    val dmrSmsSend: (dstId: Int, text: String, onDone: (Boolean, String) -> Unit) -> Unit,  // DMR-SMS
    val dmrCallOf: (Int) -> String?,   // ID -> Rufzeichen
    // DMR-Hosts: Gruppen-Namen im Menue, pro Gruppe die Server, Auswahl eines Servers
    val dmrHostGroups: () -> List<String>,
    val dmrHostsOf: (String) -> List<de.telsalix.jaytrxpoc.data.DmrHosts.Host>,
    val dmrHostPick: (de.telsalix.jaytrxpoc.data.DmrHosts.Host) -> Unit,
    val md380Ready: () -> Boolean,
    val ambeStatus: () -> String,
    val ambeTest: () -> Unit,
    val openSymbolPicker: () -> Unit,   // APRS-Symbol-Tabelle
    val applyPttBackground: () -> Unit,
    val applyBtMicPtt: () -> Unit,
    val saveVolume: () -> Unit,
    // Privat-call + Statusliste
    val previewPrivCallTone: () -> Unit,  // Eingangsklingeln testen
    val applyChat: () -> Unit,
    val refreshTgNames: () -> Unit,
    val nodeCalls: () -> List<String>,    // Rufzeichen fuer die Privat-Wahl
    val isBuddyForPrivateCall: (String) -> Boolean,
    val privateCallActive: () -> String?,
    val startPrivateCall: (String) -> Unit,
    val dialPrivateCallId: (String) -> Unit,  // Einzelruf per DMR-Radio-ID
    val endPrivateCall: () -> Unit,
    val aprsCompose: () -> Unit,        // APRS-Nachricht verfassen
    val previewPttTone: () -> Unit,
    val previewRxEndTone: () -> Unit,
    val previewAnnounce: () -> Unit,
    val playTestTone: () -> Unit,
    val learnPttKey: () -> Unit,
    val clearPttKey: () -> Unit,
    val btScan: (onDone: (List<Pair<String, String>>) -> Unit) -> Unit,
    val btConnect: (mac: String, name: String) -> Unit,
    val btForget: (mac: String) -> Unit,
    val btStateOf: (mac: String) -> String,  // Verbindungsstatus eines Geraets
    val learnBtKey: () -> Unit,
    val forgetBtKey: () -> Unit,
    val keyServiceOn: () -> Boolean,
    val openAccessibility: () -> Unit,
    val applyPttLauncher: () -> Unit,
    val btMonitor: () -> List<String>,
    val btState: () -> String,
    val requestStorage: () -> Unit,
    val checkUpdate: () -> Unit,           // in-app-update manueller check
    val updateInfo: () -> String,          // status text fuer den check-dialog
    val installUpdate: () -> Unit,
    val lockKeys: () -> Unit,
    val blackout: () -> Unit,
    val notify: (event: String, title: String) -> Unit,
    // ---- debug-log ----
    val debugLog: () -> List<String>,        // aktueller ringpuffer
    val clearDebugLog: () -> Unit,
    val shareDebugLog: (text: String) -> Unit,
    val sendDebugLog: (text: String) -> Unit,
    // ---- Akku-Beschränkung + App-Info ----
    val batteryUnrestricted: () -> Boolean,
    val requestBatteryUnrestricted: () -> Unit,
    val openAppSettings: () -> Unit,
    val close: () -> Unit,
    // ---- Rückmeldungen der DMR-/APRS-Menüseiten ----
    val speakMenu: (text: String) -> Unit,                    // Ansage (Sprachausgabe) aus dem Menü
    val pushTransient: (text: () -> String, color: Int) -> Unit,  // kurz eingeblendete Statuszeile
    val clearTgShortLogic: () -> Unit,      // TG-Kurzwahl-Zustand nach DMR-Zielwechsel verwerfen
    val dmrAdvanceCall: () -> Unit,         // neues DMR-Ziel (TG/Einzelruf) übernehmen
    val dmrTargetLabel: () -> String,       // aktuelles DMR-Ziel als Text
    val homebrewProtoLabel: () -> String,   // Protokoll des DMR-Masters als Text
    // ---- Verbindungen: Speichern-Knopf -> Einstellungen sichern
    val backupSaveAs: () -> Unit = {},
    // ---- Verbindungen: "Öffnen"-Knopf -> gespeicherte Einstellungen wiederherstellen
    val backupOpen: () -> Unit = {},
) {
    companion object {
        /** Gedimmtes Weiß für Statuszeilen (wie Theme.LMCALL_D). */
        const val COL_WHITE_DIM = 0xFF9FB4C0.toInt()
    }
}
