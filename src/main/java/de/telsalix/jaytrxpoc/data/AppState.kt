/*
 * Holds the app's settings and runtime state in one process-wide object and persists them to a
 * private SharedPreferences file. Construction calls load(), which reads every key, runs
 * flag-guarded one-time resets and fills the profile, talkgroup, audio-set and buddy lists.
 * Setters only change memory; save() must be called to write everything back in one batch. Named
 * audio sets are JSON snapshots of a fixed group of audio fields, kept in an ordered map. Backups
 * go the same way through backupJson(), exportBackup() and importBackupJson(), and importing ends
 * by calling save().
 */
package de.telsalix.jaytrxpoc.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import de.telsalix.jaytrxpoc.net.parseMonitorTgs
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TreeSet
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Settings are plain mutable fields without locking, except the few marked volatile. Callers reach
 * the one shared instance through get() and must call save() after changing anything that should
 * survive a restart.
 */
class AppState(context: Context) {

    companion object {
        /**
         * Volatile so that a thread which skips the synchronized block in get() still sees a fully
         * built instance written by another thread.
         */
        @Volatile
        private var instance: AppState? = null

        /**
         * Quick-message texts used to fill aprsTemplates whenever load() finds no stored non-blank
         * template.
         */
        private val DEFAULT_TEMPLATES = listOf("QRV, bin auf Empfang", "QSL, verstanden", "Bin unterwegs, melde mich spaeter", "CQ HOTG ", "J HOTG", "U HOTG", "K", "WXBOT")

        /**
         * Double-checked locking: the unlocked read handles the common case, and the second null
         * check inside synchronized stops two racing threads from each building an instance. The
         * application context is passed so that no Activity is kept alive by the singleton.
         */
        fun get(ctx: Context): AppState =
            instance ?: synchronized(this) {
                instance ?: AppState(ctx.applicationContext).also { instance = it }
            }
    }

    /**
     * Every persisted value lives in this one file. Keys are the snake_case strings used in load()
     * and save(), which must match exactly.
     */
    private val prefs = context.getSharedPreferences("jaytrxpoc", Context.MODE_PRIVATE)
    /**
     * Used for storage paths and permission checks, so backup helpers never hold the Context
     * passed in by the caller.
     */
    private val appCtx: Context = context.applicationContext

    /**
     * Persisted as "profile_count" plus one "profile_i" string per entry, in list order. After
     * load() or importBackupJson() it always holds at least one profile.
     */
    val profiles = mutableListOf<NetworkProfile>()
    /**
     * Index into profiles. load() and importBackupJson() clamp it into 0..profiles.size-1, and the
     * active property returns null when it falls outside that range.
     */
    var activeProfile: Int = 0

    /**
     * Runtime-only and volatile for cross-thread reads; save() never writes it.
     */
    @Volatile var activeTg: Int = 0
    /**
     * Global server key, used by liveServer() only when the active profile has no key of its own.
     */
    var liveServerKey: String = "status.thueringen.link"

    // Position
    var posSource: PositionSource = PositionSource.GPS
    /**
     * Together with posLon this forms the stored position. The pair 0.0/0.0 means "no position"
     * for hasPosition and posLocator.
     */
    var posLat: Double = 0.0
    /**
     * Persisted as a Float, so after a save and load round trip the value carries only single
     * precision.
     */
    var posLon: Double = 0.0
    var posAutoUpdate: Boolean = true
    /**
     * Speed, bearing and altitude are runtime-only and volatile, so they can be written from a
     * location thread and read elsewhere. None of them is written by save().
     */
    @Volatile var posSpeedKmh: Double = 0.0
    @Volatile var posBearing: Double = 0.0
    /**
     * NaN marks an altitude that has not been set.
     */
    @Volatile var posAltM: Double = Double.NaN
    /**
     * Optional listener slot, volatile so that a listener set on one thread is visible to the
     * thread that invokes it.
     */
    @Volatile var onPositionChanged: (() -> Unit)? = null

    // Audio-Optionen (persistiert)
    var micGain: Int = 6
    /**
     * load() forces this to 0 once, the first time the "noise_gate_migrated" flag is missing.
     */
    var noiseGate: Int = 0
    var speakerGain: Int = 0
    /**
     * load() resets this to 100 once, while the "vol_model_v2" flag is absent.
     */
    var rxVolume: Int = 100
    var agcRx: Boolean = true
    /**
     * load() forces this to false once, guarded by the "agc_tx_migrated" flag.
     */
    var agcTx: Boolean = false
    var opusBitrate: Int = 24000
    var txPunch: Boolean = true
    var platformFx: Boolean = true
    /**
     * load() forces this to 1 once, guarded by "mic_source_migrated". The value is also part of
     * every audio-set snapshot.
     */
    var micSource: Int = 1
    /**
     * Persisted and included in audio-set snapshots. The default of -1 is what is stored until the
     * user chooses another value.
     */
    var jitterMs: Int = -1
    /**
     * Persisted as "audio_out" and included in audio-set snapshots.
     */
    var audioOut: Int = -1
    var btHeadsetMic: Boolean = false
    var btScoHold: Int = 0
    /**
     * Stored under "mic_gain_bt" and included in audio-set snapshots and backups.
     */
    var micGainBt: Int = 0
    var btMicPtt: Boolean = false
    var btCarInfo: Boolean = false
    var pttWhenLocked: Boolean = true
    var duckOthers: Boolean = true
    var hideTouchPtt: Boolean = false
    var pttStyle: Int = 0
    var pttEdgeLeft: Boolean = false
    var floatPttSize: Int = 130
    /**
     * floatPttX and floatPttY are persisted by save() but are not part of backupJson().
     */
    var floatPttX: Float = 0.82f
    var floatPttY: Float = 0.70f
    var autoConnect: Boolean = false
    var pttKeyCode: Int = 0
    var autoVolume: Boolean = false
    var rememberVolume: Boolean = false
    var volumeMemInit: Boolean = false
    /**
     * Persisted as "saved_volume"; -1 is the value held until something stores a volume.
     */
    var savedVolume: Int = -1
    var blePttMac: String = ""        // mehrere PTT-Geräte: MAC,MAC,...
    var blePttName: String = ""       // Namen parallel zu blePttMac (|-getrennt)
    /**
     * Parsed from its enum name on load; an unknown name falls back to HOLD.
     */
    var blePttMode: PttMode = PttMode.HOLD
    var btKeyDevice: String = ""
    var btKeyCode: Int = 0
    var pttLauncher: Boolean = false
    /**
     * Persisted as an int under "notify_talker" and carried in backups.
     */
    var notifyTalker: Int = 3
    var notifyPrivCall: Boolean = true
    var notifyChat: Boolean = true
    var notifyAprs: Boolean = true
    /**
     * Stored by enum name under "tg_mode"; an unreadable name falls back to KNOB.
     */
    var tgChangeMode: TgChangeMode = TgChangeMode.KNOB
    var pttMode: PttMode = PttMode.HOLD
    var pttToggleDelayMs: Int = 1000
    var rogerBeep: Boolean = true
    var rxBeep: Boolean = false
    // Signalton bei Ende der Aussendung: 0 aus, 1 Doppelton, 2 Blip, 3 CW
    var rxEndTone: Int = 0
    /**
     * Only shown by rxEndToneLabel() when rxEndTone is 3. A blank value is shown as an em dash.
     */
    var rxEndCw: String = "K"
    var buddyOnlineBeep: Boolean = true
    var buddyOnlineAlert: Boolean = true
    var announceCall: Boolean = false
    var ttsRate: Int = 100
    var ttsVolume: Int = 100
    var wakeOnRx: Boolean = true
    var autoDim: Boolean = true
    var statusBar: Boolean = true
    var dimTimeoutSec: Int = 30
    var totSeconds: Int = 90
    var voxTimeoutSec: Int = 15
    /**
     * Fallback returned by tgs when there is no active profile. Entries added to it belong to no
     * profile, so save() never writes them.
     */
    private val emptyTgs = mutableListOf<TgEntry>()

    /**
     * True exactly when liveServer() resolves a key to a server.
     */
    val liveEnabled: Boolean get() = liveServer() != null

    /**
     * Null only when activeProfile is out of range for the current list.
     */
    val active: NetworkProfile? get() = profiles.getOrNull(activeProfile)
    /**
     * The live list of the active profile, not a copy: adding, removing or sorting through it
     * changes that profile, and the change is persisted by the next save().
     */
    val tgs: MutableList<TgEntry> get() = active?.tgs ?: emptyTgs
    /**
     * A stored position lying exactly on 0.0/0.0 cannot be told apart from "unset" and counts as
     * none.
     */
    val hasPosition: Boolean get() = posLat != 0.0 || posLon != 0.0
    /**
     * Empty when there is no position, so the locator conversion never runs on the 0/0
     * placeholder.
     */
    val posLocator: String get() = if (hasPosition) Geo.latLonToLocator(posLat, posLon) else ""
    /**
     * The active profile's key wins. The global liveServerKey is used only when there is no active
     * profile or its key is null.
     */
    fun liveServer(): LiveServer? = LiveServers.byKey(active?.liveServerKey ?: liveServerKey)

    // GPS vor dem Verbindungsaufbau holen? Nur wenn GPS-Quelle UND Auto-Update an.
    fun posGpsWanted(): Boolean = posSource == PositionSource.GPS && posAutoUpdate
    /**
     * These four properties forward to the active profile. Getters return "" when there is none,
     * and setters then do nothing, so the value is silently dropped.
     */
    var stationCall: String
        get() = active?.call.orEmpty()
        set(v) { active?.call = v }
    var stationName: String
        get() = active?.opName.orEmpty()
        set(v) { active?.opName = v }
    var stationWebsite: String
        get() = active?.website.orEmpty()
        set(v) { active?.website = v }
    var stationLocation: String
        get() = active?.location.orEmpty()
        set(v) { active?.location = v }

    /**
     * Persisted as "aprs_enabled" and included in backups.
     */
    var aprsEnabled: Boolean = false
    /**
     * Persisted as one newline-joined string, so a template that contains a newline comes back as
     * several templates after load().
     */
    val aprsTemplates = mutableListOf<String>()
    var chatEnabled: Boolean = true
    /**
     * Persisted as an int and restored from backups under "aprsSsid".
     */
    var aprsSsid: Int = 5
    var aprsComment: String = "JaYTrX-App"
    var aprsIntervalMin: Int = 20
    /**
     * aprsSymTable and aprsSymCode are always stored together as a two-character string. On read,
     * strings shorter than two characters are ignored.
     */
    var aprsSymTable: Char = '/'
    var aprsSymCode: Char = '['
    var aprsSmartBeacon: Boolean = false
    // SmartBeaconing
    var aprsSbFastKmh: Int = 100
    var aprsSbSlowKmh: Int = 5
    var aprsSbSlowRate: Int = 20
    var aprsSbFastSec: Int = 60
    var aprsSbTurnMin: Int = 10
    var aprsSbTurnSlope: Int = 24
    var aprsSbTurnTime: Int = 15
    var aprsAltitude: Boolean = true
    var aprsAnchor: Boolean = true
    var aprsAnchorM: Int = 150
    var aprsTgInComment: Boolean = false
    var aprsNetInComment: Boolean = false
    var ledTxRx: Boolean = true
    var dialEnabled: Boolean = false
    /**
     * Stored as "svxcube_mode". Its value also selects the default for cubeSel when "svxcube_sel"
     * is missing.
     */
    var cubeMode: Int = 0
    var cubeSel: Int = 2
    /**
     * aprsTgNow and aprsNetNow are runtime-only, volatile, and never saved.
     */
    @Volatile var aprsTgNow: Int = 0
    @Volatile var aprsNetNow: String = "FM"
    var aprsRxEnabled: Boolean = true
    var aprsRadiusKm: Int = 25
    var aprsMapTiles: Boolean = false
    var pttInBackground: Boolean = true
    var autoBlackoutSec: Int = 0
    var startOp: Int = 0
    var startHeldTg: Int = 0
    var privCallTone: Int = 0
    var dataSaver: Boolean = false
    var liteMode: Boolean = false
    /**
     * Persisted under "md380_url". Restoring it from a backup happens only inside the DMR block of
     * importBackupJson().
     */
    var md380FwUrl: String = "https://firmware.example/data"
    var md380FwAccepted: Boolean = false
    var dmrEnabled: Boolean = false
    /**
     * Persisted, and restored from backups only when the backup contains "dmrId"; that key gates
     * the whole DMR block on import.
     */
    var dmrId: Int = 0
    var dmrPassword: String = ""
    var dmrHost: String = "2621.master.brandmeister.network"
    var dmrPort: Int = 54006
    var dmrProto: String = "REWIND"
    var dmrNet: String = ""
    var dmrRelinkMin: Int = 15
    var dmrStartRef: Int = 0
    var dmrBmPassword: String = ""
    var dmrHangSec: Int = 25
    var dmrGainDb: Int = 6
    var dmrMicGainDb: Int = 0
    var dmrTxTreble: Int = 0
    var dmrTxAgc: Boolean = false
    var dmrMicSource: Int = -1
    var holdFmSec: Int = 30
    var holdDmrSec: Int = 30
    var dmrVocoderMd380: Boolean = true
    var dmrAmbeHost: String = ""
    var dmrAmbePort: Int = 2460
    var connectFm: Boolean = true
    var connectDmr: Boolean = true
    var txDefaultDmr: Boolean = false
    var radioMode: RadioMode = RadioMode.DUAL
    var dmrFixedTg: Int = 0
    var dmrAgc: Boolean = false
    var dmrSlot: Int = 2
    /**
     * Stored as a string. Reading it with a null result gives "".
     */
    var dmrEssid: String = "01"
    var dmrOptions: String = ""
    val dmrTgs: MutableList<TgEntry> = mutableListOf()
    /**
     * Call signs are trimmed and upper-cased on load and import, and stored comma-joined.
     */
    val buddies = mutableListOf<String>()
    /**
     * Value 3 is absent on purpose: load() and importBackupJson() map a stored 3 to 2.
     */
    val pttToneOrder = intArrayOf(0, 1, 2, 4)
    /**
     * Labels for tone values 1, 2 and 4. Any other value, 0 included, shows as "Aus".
     */
    fun pttToneLabel() = when (pttTone) {
        1 -> "Motorola"; 2 -> "Sepura"; 4 -> "Blip"; else -> "Aus"
    }
    /**
     * For value 3 the configured CW text is appended; any value outside 1..3 gives "Aus".
     */
    fun rxEndToneLabel(): String = when (rxEndTone) {
        1 -> "Doppelton"; 2 -> "Blip"; 3 -> "CW: " + (if (rxEndCw.isBlank()) "\u2014" else rxEndCw); else -> "Aus"
    }
    /**
     * Skips muted entries and joins the labels of the rest in list order. With entries 91, 262
     * (muted) and 5300 the result is the labels of 91 and 5300 joined by a comma.
     */
    fun monitorString(): String = tgs.filter { !it.mute }.joinToString(",") { MonitorEntryFormatter(it) }
    /**
     * Same filter as monitorString() but gives numbers, so the two always agree on which
     * talkgroups are monitored.
     */
    fun monitorNumbers(): List<Int> = tgs.filter { !it.mute }.map { it.number }
    /**
     * Includes muted entries, unlike monitorNumbers().
     */
    fun allTgNumbers(): List<Int> = tgs.map { it.number }
    /**
     * Read only to choose the default of rxEndTone when "rx_end_tone" is missing. It is still
     * saved and backed up.
     */
    var rxEndBeep: Boolean = false
    /**
     * Label and cycle order come from pttToneLabel() and pttToneOrder.
     */
    var pttTone: Int = 0            // PTT-Tonruf: 0 Aus, 1 Motorola, 2 Sepura, 4 Blip
    var orientationMode: OrientationMode = OrientationMode.AUTO
    var zoomPort: Int = 100
    var zoomLand: Int = 100
    var landscapeSwap: Boolean = false
    var landscapeVariant: LandscapeVariant = LandscapeVariant.SMALL
    var idleTimeout: Int = 60
    var liveDwellSec: Int = 10
    var prioInScan: Int = 0
    var prioInHold: Int = 0
    var prioInLive: Int = 0
    /**
     * A TreeSet, so the contents stay sorted and free of duplicates. liveSkipFrom() only ever adds
     * positive numbers.
     */
    val liveSkip: TreeSet<Int> = sortedSetOf()
    /**
     * Restored by enum name; an unknown name keeps ON_TX on load or the current value on import.
     */
    var qsyFollowMode: QsyMode = QsyMode.ON_TX
    var scanReturnView: ScanReturnView = ScanReturnView.MAIN
    var screenSaver: ScreenSaver = ScreenSaver.OFF
    var screenSaverText: String = ""
    var screenSaverQrg: String = "145.500"

    /**
     * Table and code are joined into a two-character key. Pairs not listed fall through to the raw
     * pair, so table '\\' with code 'k' is shown as "\\k".
     */
    fun aprsSymbolLabel(): String = when ("" + aprsSymTable + aprsSymCode) {
        "/-" -> "Haus"
        "/<" -> "Motorrad"
        "/>" -> "Auto"
        "/O" -> "Ballon"
        "/R" -> "Wohnmobil"
        "/U" -> "Bus"
        "/Y" -> "Segelboot"
        "/[" -> "Person"
        "/^" -> "Flugzeug"
        "/a" -> "Ambulanz"
        "/b" -> "Fahrrad"
        "/f" -> "Feuerwehr"
        "/j" -> "Jeep"
        "/k" -> "LKW"
        "/s" -> "Boot"
        "/v" -> "Van"
        "/y" -> "Antenne"
        else -> "" + aprsSymTable + aprsSymCode
    }

    /**
     * MACs and names are parallel lists. MACs are trimmed and blanks dropped, while names are
     * taken by position, so a blank MAC entry shifts later names. Example: MAC "A, ,B" with names
     * "x|y|z" gives (A,x),(B,y).
     */
    fun bleDevices(): List<Pair<String, String>> {   // (MAC, Name)
        val macs = blePttMac.split(',').map { it.trim() }.filter { it.isNotBlank() }
        // Names are not trimmed, and a missing name becomes "".
        val names = blePttName.split('|')
        return macs.mapIndexed { i, mac -> mac to (names.getOrNull(i) ?: "") }
    }
    /**
     * Writes both parallel strings from the same list so their positions match. A name containing
     * '|' or a MAC containing ',' would break that match on the next read. Only memory changes;
     * save() still has to be called.
     */
    fun setBleDevices(list: List<Pair<String, String>>) {
        blePttMac = list.joinToString(",") { it.first }
        blePttName = list.joinToString("|") { it.second }
    }

    /**
     * Persisted as "funknetz_id"; not part of backups.
     */
    var funknetzId: String = ""

    var pttToneVolume: Int = 60

    // --- Audio-Sätze: Audio-Feinjustage gesammelt speichern/laden ---
    val audioSets = linkedMapOf<String, String>()  // Name -> JSON-Snapshot der Werte
    /**
     * "" means no set is selected. It may name a set that no longer exists, and audioSetLabel()
     * handles that case.
     */
    var audioSetActive: String = ""               // gerade angewählter Satz

    /**
     * Kotlin runs property initializers and init blocks in text order. Every persisted property
     * therefore has to be declared above this line; an initializer placed below would run after
     * load() and overwrite the loaded value.
     */
    init { load() }

    /**
     * The key list here defines an audio set. loadAudioSet() must read the same keys, and
     * audioSetDirty() compares exactly these keys.
     */
    private fun audioSetSnapshot(): JSONObject =
        JSONObject().apply {
            put("micGain", micGain); put("noiseGate", noiseGate); put("speakerGain", speakerGain)
            put("agcRx", agcRx); put("agcTx", agcTx); put("platformFx", platformFx)
            put("txPunch", txPunch); put("opusBitrate", opusBitrate); put("micSource", micSource)
            put("jitterMs", jitterMs); put("audioOut", audioOut); put("btHeadsetMic", btHeadsetMic)
            put("btScoHold", btScoHold); put("micGainBt", micGainBt); put("btMicPtt", btMicPtt)
            put("duckOthers", duckOthers)
            put("dmrGainDb", dmrGainDb); put("dmrAgc", dmrAgc); put("dmrMicGainDb", dmrMicGainDb)
            put("dmrTxAgc", dmrTxAgc); put("dmrTxTreble", dmrTxTreble); put("dmrMicSource", dmrMicSource)
        }

    /** Aktuelle Feinjustage unter [name] abspeichern. Gleichnamiger Satz wird überschrieben. */
    fun saveAudioSet(name: String) {
        // Names are trimmed and cut to 24 characters. A name that is blank after trimming saves
        // nothing and leaves the selection unchanged.
        val key = name.trim().take(24)
        if (key.isEmpty()) return
        // An existing set with the same key is replaced in place and keeps its position in the
        // map.
        audioSets[key] = audioSetSnapshot().toString()
        audioSetActive = key
        save()
    }

    /** Gespeicherte Feinjustage laden. */
    fun loadAudioSet(name: String): Boolean {
        // Returns false for an unknown name or unparsable JSON without changing any field.
        val json = audioSets[name] ?: return false
        val o = try { JSONObject(json) } catch (_: Exception) { return false }
        // Each optInt or optBoolean uses the current value as fallback, so a set saved before a
        // key existed leaves that setting untouched.
        micGain         = o.optInt("micGain", micGain)
        noiseGate       = o.optInt("noiseGate", noiseGate)
        speakerGain     = o.optInt("speakerGain", speakerGain)
        agcRx           = o.optBoolean("agcRx", agcRx)
        agcTx           = o.optBoolean("agcTx", agcTx)
        platformFx      = o.optBoolean("platformFx", platformFx)
        txPunch         = o.optBoolean("txPunch", txPunch)
        opusBitrate     = o.optInt("opusBitrate", opusBitrate)
        micSource       = o.optInt("micSource", micSource)
        jitterMs        = o.optInt("jitterMs", jitterMs)
        audioOut        = o.optInt("audioOut", audioOut)
        btHeadsetMic    = o.optBoolean("btHeadsetMic", btHeadsetMic)
        btScoHold       = o.optInt("btScoHold", btScoHold)
        micGainBt       = o.optInt("micGainBt", micGainBt)
        btMicPtt        = o.optBoolean("btMicPtt", btMicPtt)
        duckOthers      = o.optBoolean("duckOthers", duckOthers)
        dmrGainDb       = o.optInt("dmrGainDb", dmrGainDb)
        dmrAgc          = o.optBoolean("dmrAgc", dmrAgc)
        dmrMicGainDb    = o.optInt("dmrMicGainDb", dmrMicGainDb)
        dmrTxAgc        = o.optBoolean("dmrTxAgc", dmrTxAgc)
        dmrTxTreble     = o.optInt("dmrTxTreble", dmrTxTreble)
        dmrMicSource    = o.optInt("dmrMicSource", dmrMicSource)
        // Sets the selection and persists immediately, so the loaded values are also written to
        // their normal preference keys.
        audioSetActive  = name
        save()
        return true
    }

    fun deleteAudioSet(name: String) {
        audioSets.remove(name)
        // Clears the selection only if the deleted set was the selected one.
        if (audioSetActive == name) audioSetActive = ""
        save()
    }

    /**
     * Returns false when the new name is blank after trimming, equals the old name, or already
     * exists. Returning false leaves everything unchanged.
     */
    fun renameAudioSet(old: String, new: String): Boolean {
        val key = new.trim().take(24)
        if (key.isEmpty() || key == old || audioSets.containsKey(key)) return false
        // neu aufbauen, damit die Reihenfolge erhalten bleibt
        val renamed = LinkedHashMap<String, String>()
        // Copies every entry in order and swaps in the new key where the old one stood. Renaming
        // "B" in A,B,C gives A,new,C rather than moving the set to the end.
        for ((k, v) in audioSets) renamed[if (k == old) key else k] = v
        audioSets.clear()
        audioSets.putAll(renamed)
        // The selection follows the rename so that the set stays selected.
        if (audioSetActive == old) audioSetActive = key
        save()
        return true
    }

    /** Angewählter Satz weicht vom gespeicherten Stand ab (für die Anzeige) */
    fun audioSetDirty(): Boolean {
        // No selection, or a selection without a stored set, counts as not dirty.
        val saved = audioSets[audioSetActive] ?: return false
        return try {
            val o = JSONObject(saved); val now = audioSetSnapshot()
            // Values are compared as strings, so Int 6 and stored 6 match. A key missing from the
            // stored set gives null against a real value and counts as a change. Unparsable stored
            // JSON is treated as not dirty.
            now.keys().asSequence().any { now.opt(it)?.toString() != o.opt(it)?.toString() }
        } catch (_: Exception) { false }
    }

    /**
     * Examples: no sets gives "keins angelegt"; three sets and no valid selection give "3
     * gespeichert"; a selected set "Auto" with edited values gives "Auto *".
     */
    fun audioSetLabel(): String =
        if (audioSets.isEmpty()) "keins angelegt"
        else if (audioSetActive.isEmpty() || !audioSets.containsKey(audioSetActive))
            "${audioSets.size} gespeichert"
        else if (audioSetDirty()) "$audioSetActive *"
        else audioSetActive

    /**
     * Each stored snapshot string is re-parsed, so the array holds nested objects of the form
     * {"name":..., "set":{...}} and not escaped JSON strings.
     */
    private fun audioSetsJson(): String =
        JSONArray().apply {
            audioSets.forEach { (name, json) ->
                put(JSONObject().put("name", name).put("set", JSONObject(json)))
            }
        }.toString()
    /**
     * Clears first, so the result reflects only the input. Entries with blank names are skipped.
     * On a parse error the loop stops and keeps the sets read up to that point.
     */
    private fun audioSetsFromJson(s: String) {
        audioSets.clear()
        try {
            val arr = JSONArray(s)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val name = o.optString("name").trim()
                // Duplicate names in the input keep the last snapshot; the key stays at the
                // position of its first appearance.
                if (name.isNotEmpty()) audioSets[name] = o.getJSONObject("set").toString()
            }
        } catch (_: Exception) {}
    }

    /**
     * Replaces the whole set. Non-numbers and values of 0 or below are dropped, so "12, x,
     * -3,7,12" gives {7, 12}.
     */
    fun liveSkipFrom(str: String) {
        liveSkip.clear()
        str.split(',').forEach { p -> p.trim().toIntOrNull()?.let { if (it > 0) liveSkip.add(it) } }
    }

    /**
     * Adds an entry named "Cluster" for the profile's cluster talkgroup when the profile lacks it.
     * Values below 1 mean no cluster and change nothing. The entry is appended unsorted.
     */
    fun ensureClusterTg(p: NetworkProfile) {
        val cl = p.clusterTg
        if (cl < 1) return
        if (p.tgs.none { it.number == cl })
            p.tgs.add(TgEntry(cl, "Cluster"))
    }

    /**
     * Called from init and usable again later. Fields are read from prefs using their current
     * values as defaults, so keys that are missing keep whatever the field already holds.
     */
    fun load() {
        // Profiles are rebuilt from scratch; any in-memory profile that was never saved is lost.
        profiles.clear()
        val n = prefs.getInt("profile_count", 0)
        for (i in 0 until n) {
            // Entries that are missing or that deserialize to null are skipped, so the remaining
            // profiles move down in the list.
            val q = prefs.getString("profile_$i", null)?.let { NetworkProfile.deserialize(it) }
            if (q != null) profiles.add(q)
        }
        // Ensures a non-empty list, so the coerceIn range below is never empty.
        if (profiles.isEmpty()) profiles.add(defaultProfile())
        activeProfile = prefs.getInt("active_profile", 0).coerceIn(0, profiles.size - 1)
        // The non-null default means getString never returns null here.
        liveServerKey = prefs.getString("live_server", liveServerKey)!!
        active?.let {
            // Fills blank operator name and location of the active profile from the global keys
            // "station_name" and "station_location". Other profiles are not touched.
            if (it.opName.isBlank()) prefs.getString("station_name", null)?.let { n -> it.opName = n }
            if (it.location.isBlank()) prefs.getString("station_location", null)?.let { l -> it.location = l }
        }
        // valueOf throws on an unknown name. runCatching turns that into the given default, so a
        // stale or corrupt enum string never stops load().
        posSource = runCatching { PositionSource.valueOf(prefs.getString("pos_source", posSource.name)!!) }
            .getOrDefault(PositionSource.GPS)
        // Stored as Float and widened back to Double.
        posLat = prefs.getFloat("pos_lat", posLat.toFloat()).toDouble()
        posLon = prefs.getFloat("pos_lon", posLon.toFloat()).toDouble()
        posAutoUpdate = prefs.getBoolean("pos_auto", posAutoUpdate)
        micGain = prefs.getInt("mic_gain", micGain)
        noiseGate = prefs.getInt("noise_gate", noiseGate)
        // One-time reset: while the flag is missing, the value is forced and the flag is written,
        // so later loads honour the user's own value.
        if (!prefs.getBoolean("noise_gate_migrated", false)) {
            // einmalige Migration: Noise-Gate auf 0
            noiseGate = 0
            prefs.edit().putInt("noise_gate", 0).putBoolean("noise_gate_migrated", true).apply()
        }
        speakerGain = prefs.getInt("speaker_gain", speakerGain)
        rxVolume = prefs.getInt("rx_volume", rxVolume)
        agcRx = prefs.getBoolean("agc_rx", agcRx)
        agcTx = prefs.getBoolean("agc_tx", agcTx)
        if (!prefs.getBoolean("agc_tx_migrated", false)) {
            // einmalige Migration: TX-AGC aus
            agcTx = false
            prefs.edit().putBoolean("agc_tx", false)
                .putBoolean("agc_tx_migrated", true).apply()
        }
        opusBitrate = prefs.getInt("opus_bitrate", opusBitrate)
        txPunch = prefs.getBoolean("tx_punch", txPunch)
        platformFx = prefs.getBoolean("platform_fx", platformFx)
        micSource = prefs.getInt("mic_source", micSource)
        if (!prefs.getBoolean("mic_source_migrated", false)) {
            // einmalige Migration: Aufnahmequelle auf 1
            micSource = 1
            prefs.edit().putInt("mic_source", 1).putBoolean("mic_source_migrated", true).apply()
        }
        jitterMs = prefs.getInt("jitter_ms", jitterMs)
        audioOut = prefs.getInt("audio_out", audioOut)
        btHeadsetMic = prefs.getBoolean("bt_headset_mic", btHeadsetMic)
        btScoHold = prefs.getInt("bt_sco_hold", btScoHold)
        btMicPtt = prefs.getBoolean("bt_mic_ptt", btMicPtt)
        btCarInfo = prefs.getBoolean("bt_car_info", btCarInfo)
        pttWhenLocked = prefs.getBoolean("ptt_when_locked", pttWhenLocked)
        dmrEnabled = prefs.getBoolean("dmr_on", dmrEnabled)
        dmrId = prefs.getInt("dmr_id", dmrId)
        dmrPassword = prefs.getString("dmr_pw", dmrPassword) ?: ""
        dmrHost = prefs.getString("dmr_host", dmrHost) ?: dmrHost
        dmrPort = prefs.getInt("dmr_port", dmrPort)
        dmrProto = prefs.getString("dmr_proto", dmrProto) ?: dmrProto
        dmrNet = prefs.getString("dmr_net", dmrNet) ?: ""
        dmrEssid = prefs.getString("dmr_essid", dmrEssid) ?: ""
        dmrOptions = prefs.getString("dmr_options", dmrOptions) ?: ""
        dmrSlot = prefs.getInt("dmr_slot", dmrSlot)
        dmrRelinkMin = prefs.getInt("dmr_relink", dmrRelinkMin)
        dmrStartRef = prefs.getInt("dmr_startref", dmrStartRef)
        dmrBmPassword = prefs.getString("dmr_bm_pw", dmrBmPassword) ?: ""
        dmrVocoderMd380 = prefs.getBoolean("dmr_voc_md380", dmrVocoderMd380)
        dmrHangSec = prefs.getInt("dmr_hang", dmrHangSec)
        dmrGainDb = prefs.getInt("dmr_gain", dmrGainDb)
        dmrMicGainDb = prefs.getInt("dmr_mic_gain", dmrMicGainDb)
        dmrTxAgc = prefs.getBoolean("dmr_tx_agc", dmrTxAgc)
        dmrTxTreble = prefs.getInt("dmr_tx_treble", dmrTxTreble)
        dmrMicSource = prefs.getInt("dmr_mic_src", dmrMicSource)
        connectFm = prefs.getBoolean("connect_fm", connectFm)
        connectDmr = prefs.getBoolean("connect_dmr", connectDmr)
        dmrAgc = prefs.getBoolean("dmr_agc", dmrAgc)
        dmrFixedTg = prefs.getInt("dmr_fixed_tg", dmrFixedTg)
        radioMode = runCatching { RadioMode.valueOf(prefs.getString("radio_mode", radioMode.name)!!) }
            .getOrDefault(RadioMode.DUAL)
        md380FwUrl = prefs.getString("md380_url", md380FwUrl) ?: md380FwUrl
        md380FwAccepted = prefs.getBoolean("md380_ok", md380FwAccepted)
        dmrAmbeHost = prefs.getString("dmr_ambe_host", dmrAmbeHost) ?: ""
        dmrAmbePort = prefs.getInt("dmr_ambe_port", dmrAmbePort)
        txDefaultDmr = prefs.getBoolean("tx_default_dmr", txDefaultDmr)
        holdFmSec = prefs.getInt("hold_fm", holdFmSec)
        holdDmrSec = prefs.getInt("hold_dmr", holdDmrSec)
        // Einträge: optional "P" (privat), Nummer, optional "@Slot", optional "!" (stumm)
        dmrTgs.clear()
        // Each comma-separated entry may start with "P" (private), then the number, then "@" plus
        // a slot digit, and a "!" anywhere marks it muted. Example: "P262@1!" gives 262, private,
        // slot 1, muted. "91" gives slot 0.
        prefs.getString("dmr_tgs", "")?.split(',')?.forEach {
            val c = it.trim(); val priv = c.startsWith("P")
            // Drops leading non-digits and keeps the first digit run, so "P262" and "TG262" both
            // give 262. Entries without digits are skipped.
            val n = c.dropWhile { ch -> !ch.isDigit() }.takeWhile { ch -> ch.isDigit() }.toIntOrNull()
            if (n != null) {
                // Only the first character after '@' is used, so "@12" gives slot 1. A missing or
                // non-numeric slot gives 0.
                val slot = c.substringAfter('@', "").take(1).toIntOrNull() ?: 0
                if (n > 0) dmrTgs.add(TgEntry(n, pc = priv, ts = slot, mute = c.contains("!")))
            }
        }
        micGainBt = prefs.getInt("mic_gain_bt", micGainBt)
        // Runs before audio_set_active is read, so the selection name can refer to the sets just
        // loaded.
        audioSetsFromJson(prefs.getString("audio_sets", "[]") ?: "[]")
        audioSetActive = prefs.getString("audio_set_active", "") ?: ""
        duckOthers = prefs.getBoolean("duck_others", duckOthers)
        hideTouchPtt = prefs.getBoolean("hide_touch_ptt", hideTouchPtt)
        pttStyle = prefs.getInt("ptt_style", pttStyle)
        pttEdgeLeft = prefs.getBoolean("ptt_edge_left", pttEdgeLeft)
        floatPttSize = prefs.getInt("float_ptt_size", floatPttSize)
        floatPttX = prefs.getFloat("float_ptt_x", floatPttX)
        floatPttY = prefs.getFloat("float_ptt_y", floatPttY)
        autoConnect = prefs.getBoolean("auto_connect", autoConnect)
        pttKeyCode = prefs.getInt("ptt_keycode", pttKeyCode)
        autoVolume = prefs.getBoolean("auto_volume", autoVolume)
        rememberVolume = prefs.getBoolean("remember_volume", rememberVolume)
        volumeMemInit = prefs.getBoolean("volume_mem_init", volumeMemInit)
        savedVolume = prefs.getInt("saved_volume", savedVolume)
        // einmalige Umstellung des Lautstärkemodells: RX-Lautstärke und Auto-Volume zurücksetzen
        if (!prefs.getBoolean("vol_model_v2", false)) {
            rxVolume = 100
            autoVolume = false
            prefs.edit().putInt("rx_volume", 100).putBoolean("auto_volume", false)
                .putBoolean("vol_model_v2", true).apply()
        }
        blePttMac = prefs.getString("ble_ptt_mac", blePttMac) ?: ""
        blePttName = prefs.getString("ble_ptt_name", blePttName) ?: ""
        blePttMode = runCatching { PttMode.valueOf(prefs.getString("ble_ptt_mode", blePttMode.name)!!) }
            .getOrDefault(PttMode.HOLD)
        btKeyDevice = prefs.getString("bt_key_dev", btKeyDevice) ?: ""
        btKeyCode = prefs.getInt("bt_key_code", btKeyCode)
        pttLauncher = prefs.getBoolean("ptt_launcher", pttLauncher)
        notifyTalker = prefs.getInt("notify_talker", notifyTalker)
        notifyPrivCall = prefs.getBoolean("notify_priv", notifyPrivCall)
        notifyChat = prefs.getBoolean("notify_chat", notifyChat)
        notifyAprs = prefs.getBoolean("notify_aprs", notifyAprs)
        tgChangeMode = runCatching { TgChangeMode.valueOf(prefs.getString("tg_mode", tgChangeMode.name)!!) }
            .getOrDefault(TgChangeMode.KNOB)
        pttToggleDelayMs = prefs.getInt("ptt_toggle_delay", pttToggleDelayMs)
        pttMode = runCatching { PttMode.valueOf(prefs.getString("ptt_mode", pttMode.name)!!) }
            .getOrDefault(PttMode.HOLD)
        rogerBeep = prefs.getBoolean("roger_beep", rogerBeep)
        rxBeep = prefs.getBoolean("rx_beep", rxBeep)
        // rx_end_beep ist der alte Bool → Vorgabe für den Zahlenwert
        rxEndBeep = prefs.getBoolean("rx_end_beep", rxEndBeep)
        // rxEndBeep is read first because it supplies the default: true gives 1 and false gives 0
        // when "rx_end_tone" was never stored.
        rxEndTone = prefs.getInt("rx_end_tone", if (rxEndBeep) 1 else 0)
        rxEndCw = prefs.getString("rx_end_cw", rxEndCw) ?: rxEndCw
        buddyOnlineBeep = prefs.getBoolean("buddy_online_beep", buddyOnlineBeep)
        buddyOnlineAlert = prefs.getBoolean("buddy_online_alert", buddyOnlineAlert)
        announceCall = prefs.getBoolean("announce_call", announceCall)
        ttsRate = prefs.getInt("tts_rate", ttsRate)
        ttsVolume = prefs.getInt("tts_volume", ttsVolume)
        pttTone = prefs.getInt("ptt_tone", pttTone)
        // A stored 3 is mapped to 2, so pttTone only ever holds values that appear in
        // pttToneOrder.
        if (pttTone == 3) pttTone = 2 // alter Wert 3 wird auf 2 abgebildet
        pttToneVolume = prefs.getInt("ptt_tone_vol", pttToneVolume)
        wakeOnRx = prefs.getBoolean("wake_on_rx", wakeOnRx)
        autoDim = prefs.getBoolean("auto_dim", autoDim)
        statusBar = prefs.getBoolean("status_bar", statusBar)
        // save() still writes "lite_mode", but the value read back here is always false.
        liteMode = false // wird beim Laden immer ausgeschaltet
        dataSaver = prefs.getBoolean("data_saver", dataSaver)
        dimTimeoutSec = prefs.getInt("dim_timeout", dimTimeoutSec)
        totSeconds = prefs.getInt("tot", totSeconds)
        voxTimeoutSec = prefs.getInt("vox_timeout", voxTimeoutSec)
        idleTimeout = prefs.getInt("idle_timeout", idleTimeout)
        liveDwellSec = prefs.getInt("live_dwell", liveDwellSec)
        prioInScan = prefs.getInt("prio_scan", prioInScan)
        prioInHold = prefs.getInt("prio_hold", prioInHold)
        liveSkipFrom(prefs.getString("live_skip", "") ?: "")
        prioInLive = prefs.getInt("prio_live", prioInLive)
        qsyFollowMode = runCatching { QsyMode.valueOf(prefs.getString("qsy_follow", qsyFollowMode.name)!!) }
            .getOrDefault(QsyMode.ON_TX)
        zoomPort = prefs.getInt("zoom_port", zoomPort)
        zoomLand = prefs.getInt("zoom_land", zoomLand)
        orientationMode = runCatching {
            OrientationMode.valueOf(prefs.getString("orientation_mode", orientationMode.name)!!)
        }.getOrDefault(OrientationMode.AUTO)
        landscapeSwap = prefs.getBoolean("landscape_swap", landscapeSwap)
        landscapeVariant = runCatching {
            LandscapeVariant.valueOf(prefs.getString("landscape_variant", landscapeVariant.name)!!)
        }.getOrDefault(LandscapeVariant.SMALL)
        scanReturnView = runCatching {
            ScanReturnView.valueOf(prefs.getString("scan_return", scanReturnView.name)!!)
        }.getOrDefault(ScanReturnView.MAIN)
        screenSaver = runCatching {
            ScreenSaver.valueOf(prefs.getString("screensaver", screenSaver.name)!!)
        }.getOrDefault(ScreenSaver.OFF)
        // Non-null defaults mean these getString calls never return null.
        screenSaverText = prefs.getString("screensaver_text", screenSaverText)!!
        screenSaverQrg = prefs.getString("screensaver_qrg", screenSaverQrg)!!
        aprsEnabled = prefs.getBoolean("aprs_enabled", aprsEnabled)
        chatEnabled = prefs.getBoolean("chat_enabled", chatEnabled)
        aprsSsid = prefs.getInt("aprs_ssid", aprsSsid)
        aprsComment = prefs.getString("aprs_comment", aprsComment)!!
        aprsIntervalMin = prefs.getInt("aprs_interval", aprsIntervalMin)
        // Split back into table and code. A stored value shorter than two characters leaves both
        // as they were.
        prefs.getString("aprs_symbol", "" + aprsSymTable + aprsSymCode)!!.let {
            if (it.length >= 2) { aprsSymTable = it[0]; aprsSymCode = it[1] }
        }
        aprsSmartBeacon = prefs.getBoolean("aprs_smart", aprsSmartBeacon)
        aprsSbFastKmh = prefs.getInt("aprs_sb_fastkmh", aprsSbFastKmh)
        aprsSbSlowKmh = prefs.getInt("aprs_sb_slowkmh", aprsSbSlowKmh)
        aprsSbFastSec = prefs.getInt("aprs_sb_fastsec", aprsSbFastSec)
        aprsSbSlowRate = prefs.getInt("aprs_sb_slowrate", aprsSbSlowRate)
        aprsSbTurnSlope = prefs.getInt("aprs_sb_turnslope", aprsSbTurnSlope)
        aprsSbTurnMin = prefs.getInt("aprs_sb_turnmin", aprsSbTurnMin)
        aprsSbTurnTime = prefs.getInt("aprs_sb_turntime", aprsSbTurnTime)
        aprsAltitude = prefs.getBoolean("aprs_altitude", aprsAltitude)
        aprsAnchor = prefs.getBoolean("aprs_anchor", aprsAnchor)
        aprsAnchorM = prefs.getInt("aprs_anchor_m", aprsAnchorM)
        aprsTgInComment = prefs.getBoolean("aprs_tg", aprsTgInComment)
        aprsNetInComment = prefs.getBoolean("aprs_net", aprsNetInComment)
        ledTxRx = prefs.getBoolean("led_txrx", ledTxRx)
        dialEnabled = prefs.getBoolean("trx_dial", dialEnabled)
        cubeMode = prefs.getInt("svxcube_mode", cubeMode)
        // When no selection is stored, a cubeMode of 1 to 3 becomes the default selection;
        // otherwise cubeSel keeps its current value.
        cubeSel = prefs.getInt("svxcube_sel", if (cubeMode in 1..3) cubeMode else cubeSel)
        aprsRxEnabled = prefs.getBoolean("aprs_rx", aprsRxEnabled)
        aprsMapTiles = prefs.getBoolean("aprs_map_tiles", aprsMapTiles)
        pttInBackground = prefs.getBoolean("ptt_background", pttInBackground)
        autoBlackoutSec = prefs.getInt("auto_blackout_sec", autoBlackoutSec)
        startOp = prefs.getInt("start_op", startOp)
        startHeldTg = prefs.getInt("start_held_tg", startHeldTg)
        privCallTone = prefs.getInt("privcall_tone", privCallTone)
        funknetzId = prefs.getString("funknetz_id", funknetzId)!!
        aprsTemplates.clear()
        // Lines are trimmed and blank ones dropped. If nothing is left, the defaults are used, so
        // the list is never empty after load().
        prefs.getString("aprs_templates", null)?.split("\n")?.map { it.trim() }?.filter { it.isNotBlank() }?.let { aprsTemplates.addAll(it) }
        if (aprsTemplates.isEmpty()) aprsTemplates.addAll(DEFAULT_TEMPLATES)
        aprsRadiusKm = prefs.getInt("aprs_radius", aprsRadiusKm)
        // alte, profilunabhängige TG-Liste geht an das aktive Profil
        val oldTgs = prefs.getString("tgs", null)
        profiles.forEachIndexed { i, p ->
            if (p.tgs.isEmpty()) {
                if (i == activeProfile && !oldTgs.isNullOrBlank()) p.tgs.addAll(TgEntry.listFromString(oldTgs)) else seedTgs(p)
            }
            // Cluster-TG in jedem Profil sicherstellen
            ensureClusterTg(p)
            // Every profile's list is sorted by number on each load, so the cluster entry added
            // above ends up in order.
            p.tgs.sortBy { it.number }
        }
        buddies.clear()
        // A blank stored string yields an empty list; entries are trimmed and upper-cased.
        prefs.getString("buddies", null)?.takeIf { it.isNotBlank() }?.split(",")
            ?.map { it.trim().uppercase() }?.filter { it.isNotBlank() }?.let { buddies.addAll(it) }
    }

    /** TG-Liste des aktiven Profils sortieren. */
    fun sortTgs() { tgs.sortBy { it.number } }

    /**
     * Writes every persisted field in one editor and commits with apply(), which returns before
     * the disk write finishes. Fields left out here do not survive a restart.
     */
    fun save() {
        val e = prefs.edit()
        // The count decides how many "profile_i" keys load() reads. Keys at higher indexes left
        // over from a longer list stay in the file but are not read.
        e.putInt("profile_count", profiles.size)
        profiles.forEachIndexed { i, q -> e.putString("profile_$i", q.serialize()) }
        e.putInt("active_profile", activeProfile)
        e.putString("live_server", liveServerKey)
        e.putString("pos_source", posSource.name)
        e.putFloat("pos_lat", posLat.toFloat()); e.putFloat("pos_lon", posLon.toFloat())
        e.putBoolean("pos_auto", posAutoUpdate)
        e.putInt("mic_gain", micGain)
        e.putInt("noise_gate", noiseGate)
        e.putInt("speaker_gain", speakerGain)
        e.putInt("rx_volume", rxVolume)
        e.putBoolean("agc_rx", agcRx)
        e.putBoolean("agc_tx", agcTx); e.putInt("opus_bitrate", opusBitrate); e.putBoolean("tx_punch", txPunch); e.putBoolean("platform_fx", platformFx); e.putInt("mic_source", micSource)
        e.putInt("jitter_ms", jitterMs)
        e.putInt("audio_out", audioOut)
        e.putBoolean("bt_headset_mic", btHeadsetMic)
        e.putInt("bt_sco_hold", btScoHold)
        e.putBoolean("bt_mic_ptt", btMicPtt)
        e.putBoolean("bt_car_info", btCarInfo)
        e.putBoolean("ptt_when_locked", pttWhenLocked)
        e.putBoolean("dmr_on", dmrEnabled)
        e.putInt("dmr_id", dmrId); e.putString("dmr_pw", dmrPassword)
        e.putString("dmr_host", dmrHost); e.putInt("dmr_port", dmrPort)
        e.putString("dmr_proto", dmrProto)
        e.putString("dmr_net", dmrNet)
        e.putString("dmr_essid", dmrEssid); e.putString("dmr_options", dmrOptions); e.putInt("dmr_slot", dmrSlot)
        e.putString("dmr_bm_pw", dmrBmPassword)
        e.putInt("dmr_relink", dmrRelinkMin)
        e.putInt("dmr_startref", dmrStartRef)
        e.putString("dmr_ambe_host", dmrAmbeHost)
        e.putInt("dmr_ambe_port", dmrAmbePort)
        e.putBoolean("dmr_voc_md380", dmrVocoderMd380)
        e.putInt("dmr_hang", dmrHangSec)
        e.putString("radio_mode", radioMode.name)
        e.putInt("dmr_gain", dmrGainDb)
        e.putInt("dmr_mic_gain", dmrMicGainDb)
        e.putBoolean("dmr_tx_agc", dmrTxAgc)
        e.putInt("dmr_tx_treble", dmrTxTreble)
        e.putInt("dmr_mic_src", dmrMicSource)
        e.putBoolean("connect_fm", connectFm); e.putBoolean("connect_dmr", connectDmr)
        e.putBoolean("dmr_agc", dmrAgc); e.putInt("dmr_fixed_tg", dmrFixedTg)
        e.putString("md380_url", md380FwUrl); e.putBoolean("md380_ok", md380FwAccepted)
        e.putBoolean("tx_default_dmr", txDefaultDmr)
        e.putInt("hold_fm", holdFmSec); e.putInt("hold_dmr", holdDmrSec)
        // Written with SaveEntryFormatter, which has to produce the P/number/@slot/! form that load() parses.
        e.putString("dmr_tgs", dmrTgs.joinToString(",") { SaveEntryFormatter(it) })
        e.putInt("mic_gain_bt", micGainBt)
        // Stores the audio sets as a JSON array; see audioSetsJson().
        e.putString("audio_sets", audioSetsJson())
        e.putString("audio_set_active", audioSetActive)
        e.putBoolean("duck_others", duckOthers)
        e.putBoolean("hide_touch_ptt", hideTouchPtt)
        e.putInt("ptt_style", pttStyle)
        e.putBoolean("ptt_edge_left", pttEdgeLeft)
        e.putInt("float_ptt_size", floatPttSize)
        e.putFloat("float_ptt_x", floatPttX); e.putFloat("float_ptt_y", floatPttY)
        e.putBoolean("auto_connect", autoConnect)
        e.putInt("ptt_keycode", pttKeyCode)
        e.putBoolean("auto_volume", autoVolume)
        e.putBoolean("remember_volume", rememberVolume)
        e.putBoolean("volume_mem_init", volumeMemInit)
        e.putInt("saved_volume", savedVolume)
        e.putString("ble_ptt_mac", blePttMac)
        e.putString("ble_ptt_name", blePttName)
        e.putString("ble_ptt_mode", blePttMode.name)
        e.putString("bt_key_dev", btKeyDevice)
        e.putInt("bt_key_code", btKeyCode)
        e.putBoolean("ptt_launcher", pttLauncher)
        e.putInt("notify_talker", notifyTalker)
        e.putBoolean("notify_priv", notifyPrivCall)
        e.putBoolean("notify_chat", notifyChat)
        e.putBoolean("notify_aprs", notifyAprs)
        e.putString("tg_mode", tgChangeMode.name)
        e.putString("ptt_mode", pttMode.name)
        e.putInt("ptt_toggle_delay", pttToggleDelayMs)
        e.putBoolean("roger_beep", rogerBeep)
        e.putBoolean("rx_beep", rxBeep)
        e.putBoolean("rx_end_beep", rxEndBeep)
        e.putInt("rx_end_tone", rxEndTone)
        e.putString("rx_end_cw", rxEndCw)
        e.putBoolean("buddy_online_beep", buddyOnlineBeep)
        e.putBoolean("buddy_online_alert", buddyOnlineAlert)
        e.putBoolean("announce_call", announceCall)
        e.putInt("tts_rate", ttsRate)
        e.putInt("tts_volume", ttsVolume)
        e.putInt("ptt_tone", pttTone)
        e.putInt("ptt_tone_vol", pttToneVolume)
        e.putBoolean("wake_on_rx", wakeOnRx)
        e.putBoolean("auto_dim", autoDim)
        e.putBoolean("status_bar", statusBar)
        // Written, but load() always forces liteMode to false.
        e.putBoolean("lite_mode", liteMode)
        e.putBoolean("data_saver", dataSaver)
        e.putInt("dim_timeout", dimTimeoutSec)
        e.putInt("tot", totSeconds)
        e.putInt("vox_timeout", voxTimeoutSec)
        e.putInt("idle_timeout", idleTimeout)
        e.putInt("live_dwell", liveDwellSec)
        e.putInt("prio_scan", prioInScan)
        e.putInt("prio_hold", prioInHold)
        // TreeSet order gives an ascending, comma-joined list, which liveSkipFrom() reads back.
        e.putString("live_skip", liveSkip.joinToString(","))
        e.putInt("prio_live", prioInLive)
        e.putString("qsy_follow", qsyFollowMode.name)
        e.putString("orientation_mode", orientationMode.name)
        e.putInt("zoom_port", zoomPort)
        e.putInt("zoom_land", zoomLand)
        e.putString("landscape_variant", landscapeVariant.name)
        e.putBoolean("landscape_swap", landscapeSwap)
        e.putString("scan_return", scanReturnView.name)
        e.putString("screensaver", screenSaver.name)
        e.putString("screensaver_text", screenSaverText)
        e.putString("screensaver_qrg", screenSaverQrg)
        e.putBoolean("aprs_enabled", aprsEnabled)
        e.putBoolean("chat_enabled", chatEnabled)
        e.putInt("aprs_ssid", aprsSsid)
        e.putString("aprs_comment", aprsComment)
        e.putInt("aprs_interval", aprsIntervalMin)
        e.putString("aprs_symbol", "" + aprsSymTable + aprsSymCode)
        e.putBoolean("aprs_smart", aprsSmartBeacon)
        e.putInt("aprs_sb_fastkmh", aprsSbFastKmh)
        e.putInt("aprs_sb_slowkmh", aprsSbSlowKmh)
        e.putInt("aprs_sb_fastsec", aprsSbFastSec)
        e.putInt("aprs_sb_slowrate", aprsSbSlowRate)
        e.putInt("aprs_sb_turnslope", aprsSbTurnSlope)
        e.putInt("aprs_sb_turnmin", aprsSbTurnMin)
        e.putInt("aprs_sb_turntime", aprsSbTurnTime)
        e.putBoolean("aprs_altitude", aprsAltitude)
        e.putBoolean("aprs_anchor", aprsAnchor)
        e.putInt("aprs_anchor_m", aprsAnchorM)
        e.putBoolean("aprs_tg", aprsTgInComment)
        e.putBoolean("aprs_net", aprsNetInComment)
        e.putBoolean("led_txrx", ledTxRx)
        e.putBoolean("trx_dial", dialEnabled)
        e.putInt("svxcube_mode", cubeMode)
        e.putInt("svxcube_sel", cubeSel)
        e.putBoolean("aprs_rx", aprsRxEnabled)
        e.putBoolean("aprs_map_tiles", aprsMapTiles)
        e.putBoolean("ptt_background", pttInBackground)
        e.putInt("auto_blackout_sec", autoBlackoutSec)
        e.putInt("start_op", startOp)
        e.putInt("start_held_tg", startHeldTg)
        e.putInt("privcall_tone", privCallTone)
        e.putString("funknetz_id", funknetzId)
        e.putString("aprs_templates", aprsTemplates.joinToString("\n"))
        e.putInt("aprs_radius", aprsRadiusKm)
        // Removing the global list ends the move of "tgs" into a profile that load() performs.
        e.remove("tgs")
        e.putString("buddies", buddies.joinToString(","))
        // apply() writes asynchronously, so a crash right after this call can lose the latest
        // changes.
        e.apply()
    }

    /** Standard-Speicherort für Exporte (öffentlicher Downloads-Ordner). */
    fun downloadsDir(): File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    /** App-eigener Speicher – ohne Berechtigung erreichbar. */
    private fun appBackupDir(): File = appCtx.getExternalFilesDir(null) ?: appCtx.filesDir

    /**
     * On API 30 and newer, all-files access is required; earlier versions check the runtime write
     * permission.
     */
    fun canAccessStorage(): Boolean =
        if (Build.VERSION.SDK_INT >= 30) Environment.isExternalStorageManager()
        else appCtx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED

    /** Gespeicherte Backup-Dateien, neueste zuerst – gemeinsamer Speicher UND App-Archiv. */
    fun listBackups(): List<File> {
        val out = mutableListOf<File>()
        // Starts at the root of external storage with depth 0.
        scanBackups(Environment.getExternalStorageDirectory(), 0, out)
        appBackupDir().listFiles { f -> f.isFile && f.name.startsWith("jaytrx_") && f.name.endsWith(".json") }
            ?.let { out.addAll(it) }
        // Removes paths found by both searches and sorts by modification time, newest first.
        return out.distinctBy { it.absolutePath }.sortedByDescending { it.lastModified() }
    }
    // Externen Speicher bis Tiefe 5 durchsuchen, versteckte sowie System-/Medienordner auslassen
    private fun scanBackups(dir: File, depth: Int, out: MutableList<File>) {
        // Stops past depth 5 or once more than 200 files have been collected. The limit is checked
        // per directory, so one folder can still push the count past 200.
        if (depth > 5 || out.size > 200) return
        val skip = setOf("Android", "DCIM", "Music", "Movies", "Podcasts", "Ringtones",
            "Notifications", "Alarms", "MIUI", "LOST.DIR")
        // listFiles() returns null for unreadable directories, which ends this branch quietly.
        val kids = dir.listFiles() ?: return
        for (k in kids) {
            if (k.isDirectory) {
                // Hidden folders and the names in the skip set are not entered.
                if (!k.name.startsWith(".") && k.name !in skip) scanBackups(k, depth + 1, out)
            } else {
                val n = k.name.lowercase()
                // Matching ignores case: any .json file whose name contains "jaytrx" counts, not
                // only the app's own "jaytrx_" names.
                if (n.contains("jaytrx") && n.endsWith(".json")) out.add(k)
            }
        }
    }

    /** Kurzname eines Backups – Datum aus dem Dateinamen, falls vorhanden (jaytrx_YYYYMMDD_HHMM.json). */
    fun backupLabel(f: File): String {
        // Looks for eight digits, an underscore and four digits anywhere in the name, and reorders
        // them to "DD.MM.YYYY HH:MM". Names without that pattern are shown without ".json".
        val m = Regex("(\\d{4})(\\d{2})(\\d{2})_(\\d{2})(\\d{2})").find(f.name)
        return if (m != null) {
            val (y, mo, d, h, mi) = m.destructured
            "$d.$mo.$y $h:$mi"
        } else f.name.removeSuffix(".json")
    }

    fun suggestedBackupName(): String {
        // Makes names like "jaytrx_YYYYMMDD_HHMM.json". Two exports in the same minute get the
        // same name, and the later one overwrites the earlier.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.GERMANY)
            .format(Date())
        return "jaytrx_$stamp.json"
    }

    /**
     * Exceptions such as a SecurityException become false, like a failed delete.
     */
    fun deleteBackup(f: File): Boolean = runCatching { f.delete() }.getOrDefault(false)

    /** Sicherung als JSON (Profile, Optionen, Audiosätze, DMR-Einstellungen). */
    @Throws(JSONException::class)
    fun backupJson(): String {
        // Only the keys written here are restored by importBackupJson(); fields missing from this
        // object keep their current values on import. "v" is written but never read.
        val o = JSONObject()
        o.put("v", 1)
        // Each profile is stored as its serialized string, matching what deserialize() expects on
        // import.
        val arr = JSONArray(); profiles.forEach { arr.put(it.serialize()) }
        o.put("profiles", arr); o.put("activeProfile", activeProfile)
        o.put("liveServerKey", liveServerKey)
        // Taken from the active profile through the forwarding properties. Import writes them into
        // whatever profile becomes active.
        o.put("stationCall", stationCall); o.put("stationName", stationName); o.put("stationLocation", stationLocation)
        o.put("posSource", posSource.name); o.put("posLat", posLat); o.put("posLon", posLon); o.put("posAuto", posAutoUpdate)
        o.put("micGain", micGain); o.put("noiseGate", noiseGate); o.put("speakerGain", speakerGain)
        o.put("rxVolume", rxVolume); o.put("agcRx", agcRx); o.put("agcTx", agcTx); o.put("opusBitrate", opusBitrate)
        o.put("txPunch", txPunch); o.put("platformFx", platformFx); o.put("micSource", micSource); o.put("jitterMs", jitterMs); o.put("audioOut", audioOut)
        o.put("autoConnect", autoConnect); o.put("pttKeyCode", pttKeyCode); o.put("autoVolume", autoVolume)
        o.put("hideTouchPtt", hideTouchPtt)
        o.put("pttStyle", pttStyle); o.put("pttEdgeLeft", pttEdgeLeft); o.put("floatPttSize", floatPttSize)
        o.put("tgChangeMode", tgChangeMode.name); o.put("pttMode", pttMode.name); o.put("pttToggleDelay", pttToggleDelayMs); o.put("rogerBeep", rogerBeep); o.put("rxBeep", rxBeep)
        o.put("wakeOnRx", wakeOnRx); o.put("autoDim", autoDim)
        o.put("statusBar", statusBar); o.put("liteMode", liteMode)
        o.put("rxEndBeep", rxEndBeep)
        o.put("rxEndTone", rxEndTone); o.put("rxEndCw", rxEndCw)
        o.put("buddyOnlineBeep", buddyOnlineBeep); o.put("buddyOnlineAlert", buddyOnlineAlert)
        o.put("announceCall", announceCall); o.put("ttsRate", ttsRate); o.put("ttsVolume", ttsVolume)
        o.put("pttTone", pttTone); o.put("pttToneVolume", pttToneVolume)
        o.put("dimTimeout", dimTimeoutSec); o.put("tot", totSeconds); o.put("voxTimeout", voxTimeoutSec); o.put("idleTimeout", idleTimeout)
        o.put("qsyFollow", qsyFollowMode.name); o.put("orientationMode", orientationMode.name)
        o.put("zoomPort", zoomPort); o.put("zoomLand", zoomLand)
        o.put("landscapeVariant", landscapeVariant.name)
        o.put("landscapeSwap", landscapeSwap)
        o.put("scanReturn", scanReturnView.name)
        o.put("screenSaver", screenSaver.name)
        o.put("screenSaverText", screenSaverText); o.put("screenSaverQrg", screenSaverQrg)
        o.put("aprsEnabled", aprsEnabled); o.put("aprsSsid", aprsSsid); o.put("aprsComment", aprsComment); o.put("aprsInterval", aprsIntervalMin)
        o.put("aprsSymbol", "" + aprsSymTable + aprsSymCode); o.put("aprsSmart", aprsSmartBeacon)
        o.put("aprsTg", aprsTgInComment); o.put("aprsNet", aprsNetInComment)
        o.put("dmrEnabled", dmrEnabled); o.put("dmrId", dmrId); o.put("dmrPassword", dmrPassword); o.put("dmrBmPassword", dmrBmPassword)
        o.put("dmrHost", dmrHost); o.put("dmrPort", dmrPort); o.put("dmrProto", dmrProto); o.put("dmrNet", dmrNet)
        o.put("dmrEssid", dmrEssid); o.put("dmrOptions", dmrOptions); o.put("dmrSlot", dmrSlot); o.put("dmrRelinkMin", dmrRelinkMin)
        o.put("dmrStartRef", dmrStartRef)
        o.put("dmrVocoderMd380", dmrVocoderMd380); o.put("dmrAmbeHost", dmrAmbeHost); o.put("dmrAmbePort", dmrAmbePort)
        o.put("md380FwUrl", md380FwUrl); o.put("md380FwAccepted", md380FwAccepted)
        o.put("dmrHangSec", dmrHangSec); o.put("dmrGainDb", dmrGainDb)
        o.put("dmrMicGainDb", dmrMicGainDb); o.put("dmrTxAgc", dmrTxAgc); o.put("dmrTxTreble", dmrTxTreble); o.put("dmrMicSource", dmrMicSource)
        o.put("dmrAgc", dmrAgc); o.put("dmrFixedTg", dmrFixedTg); o.put("radioMode", radioMode.name); o.put("txDefaultDmr", txDefaultDmr)
        o.put("connectFm", connectFm); o.put("connectDmr", connectDmr); o.put("dialEnabled", dialEnabled)
        o.put("cubeMode", cubeMode)
        o.put("prioInScan", prioInScan); o.put("prioInHold", prioInHold); o.put("prioInLive", prioInLive)
        o.put("liveSkip", liveSkip.joinToString(","))
        o.put("notifyTalker", notifyTalker); o.put("notifyPrivCall", notifyPrivCall)
        o.put("notifyChat", notifyChat); o.put("notifyAprs", notifyAprs)
        o.put("btHeadsetMic", btHeadsetMic); o.put("btScoHold", btScoHold)
        o.put("micGainBt", micGainBt); o.put("btMicPtt", btMicPtt); o.put("duckOthers", duckOthers)
        // Re-parsed into a real JSON array so the backup nests the sets instead of holding an
        // escaped string.
        o.put("audioSets", JSONArray(audioSetsJson()))
        o.put("audioSetActive", audioSetActive)
        o.put("dmrTgs", dmrTgs.joinToString(",") { BackupEntryFormatter(it) })
        o.put("buddies", buddies.joinToString(","))
        // Indented by two spaces for a readable file.
        return o.toString(2)
    }

    /** Backup in eine neue Datei schreiben: gemeinsamer Speicher (mit Berechtigung) oder App-Archiv (ohne). */
    fun exportBackup(): File? = try {
        // mkdirs() ensures Downloads exists; its result is ignored because writeText() throws if
        // the folder is still missing.
        val dir = if (canAccessStorage()) downloadsDir().also { it.mkdirs() } else appBackupDir()
        val f = File(dir, suggestedBackupName())
        f.writeText(backupJson()); f
    } catch (e: Exception) { runCatching { File(appBackupDir(), suggestedBackupName()).apply { writeText(backupJson()) } }.getOrNull() }

    /** Sicherung aus einer Datei einspielen. Liefert true bei Erfolg. */
    fun importBackup(f: File): Boolean {
        // A missing file gives false. An unreadable file is passed on as "" and fails JSON
        // parsing, which also gives false.
        if (!f.exists()) return false
        return importBackupJson(runCatching { f.readText() }.getOrDefault(""))
    }
    /**
     * Needs a "profiles" array; a missing one throws and gives false. Every other key is optional
     * and falls back to the current value. Any exception gives false, and on success everything is
     * persisted through save().
     */
    fun importBackupJson(json: String): Boolean = try {
        val o = JSONObject(json)
        profiles.clear()
        val pa = o.getJSONArray("profiles")
        // Profiles that do not deserialize are skipped; if none remain, one default profile is
        // added.
        for (i in 0 until pa.length()) NetworkProfile.deserialize(pa.getString(i))?.let { profiles.add(it) }
        if (profiles.isEmpty()) profiles.add(defaultProfile())
        activeProfile = o.optInt("activeProfile", 0).coerceIn(0, profiles.size - 1)
        liveServerKey = o.optString("liveServerKey", liveServerKey)
        // Applied after activeProfile is set, so the station fields land in the newly active
        // profile.
        stationCall = o.optString("stationCall", stationCall); stationName = o.optString("stationName", stationName); stationLocation = o.optString("stationLocation", stationLocation)
        posSource = runCatching { PositionSource.valueOf(o.optString("posSource", posSource.name)) }.getOrDefault(posSource)
        posLat = o.optDouble("posLat", posLat); posLon = o.optDouble("posLon", posLon); posAutoUpdate = o.optBoolean("posAuto", posAutoUpdate)
        micGain = o.optInt("micGain", micGain); noiseGate = o.optInt("noiseGate", noiseGate)
        speakerGain = o.optInt("speakerGain", speakerGain); rxVolume = o.optInt("rxVolume", rxVolume)
        agcRx = o.optBoolean("agcRx", agcRx); agcTx = o.optBoolean("agcTx", agcTx)
        opusBitrate = o.optInt("opusBitrate", opusBitrate); txPunch = o.optBoolean("txPunch", txPunch)
        platformFx = o.optBoolean("platformFx", platformFx)
        micSource = o.optInt("micSource", micSource); jitterMs = o.optInt("jitterMs", jitterMs); audioOut = o.optInt("audioOut", audioOut)
        btHeadsetMic = o.optBoolean("btHeadsetMic", btHeadsetMic); btScoHold = o.optInt("btScoHold", btScoHold); micGainBt = o.optInt("micGainBt", micGainBt)
        btMicPtt = o.optBoolean("btMicPtt", btMicPtt); duckOthers = o.optBoolean("duckOthers", duckOthers)
        // Audio sets and their selection are replaced only if the backup has an "audioSets" array;
        // otherwise both stay as they are.
        o.optJSONArray("audioSets")?.let { audioSetsFromJson(it.toString()); audioSetActive = o.optString("audioSetActive", "") }
        autoConnect = o.optBoolean("autoConnect", autoConnect)
        pttKeyCode = o.optInt("pttKeyCode", pttKeyCode)
        autoVolume = o.optBoolean("autoVolume", autoVolume)
        hideTouchPtt = o.optBoolean("hideTouchPtt", hideTouchPtt)
        pttStyle = o.optInt("pttStyle", pttStyle); pttEdgeLeft = o.optBoolean("pttEdgeLeft", pttEdgeLeft); floatPttSize = o.optInt("floatPttSize", floatPttSize)
        tgChangeMode = runCatching { TgChangeMode.valueOf(o.optString("tgChangeMode", tgChangeMode.name)) }.getOrDefault(tgChangeMode)
        pttMode = runCatching { PttMode.valueOf(o.optString("pttMode", pttMode.name)) }.getOrDefault(pttMode)
        pttToggleDelayMs = o.optInt("pttToggleDelay", pttToggleDelayMs); rogerBeep = o.optBoolean("rogerBeep", rogerBeep); rxBeep = o.optBoolean("rxBeep", rxBeep)
        wakeOnRx = o.optBoolean("wakeOnRx", wakeOnRx); autoDim = o.optBoolean("autoDim", autoDim)
        statusBar = o.optBoolean("statusBar", statusBar); liteMode = o.optBoolean("liteMode", liteMode)
        rxEndBeep = o.optBoolean("rxEndBeep", rxEndBeep)
        // When "rxEndTone" is absent, a true rxEndBeep gives 1; otherwise the current tone is
        // kept.
        rxEndTone = o.optInt("rxEndTone", if (rxEndBeep) 1 else rxEndTone); rxEndCw = o.optString("rxEndCw", rxEndCw)
        buddyOnlineBeep = o.optBoolean("buddyOnlineBeep", buddyOnlineBeep); buddyOnlineAlert = o.optBoolean("buddyOnlineAlert", buddyOnlineAlert)
        announceCall = o.optBoolean("announceCall", announceCall); ttsRate = o.optInt("ttsRate", ttsRate); ttsVolume = o.optInt("ttsVolume", ttsVolume)
        // Maps a stored 3 to 2, as load() does.
        pttTone = o.optInt("pttTone", pttTone); if (pttTone == 3) pttTone = 2; pttToneVolume = o.optInt("pttToneVolume", pttToneVolume)
        dimTimeoutSec = o.optInt("dimTimeout", dimTimeoutSec); totSeconds = o.optInt("tot", totSeconds); voxTimeoutSec = o.optInt("voxTimeout", voxTimeoutSec); idleTimeout = o.optInt("idleTimeout", idleTimeout)
        dialEnabled = o.optBoolean("dialEnabled", dialEnabled)
        cubeMode = o.optInt("cubeMode", cubeMode)
        prioInScan = o.optInt("prioInScan", prioInScan); prioInHold = o.optInt("prioInHold", prioInHold); prioInLive = o.optInt("prioInLive", prioInLive)
        // liveSkip is replaced only when the key exists; a present but empty string clears it.
        if (o.has("liveSkip")) liveSkipFrom(o.optString("liveSkip", ""))
        notifyTalker = o.optInt("notifyTalker", notifyTalker); notifyPrivCall = o.optBoolean("notifyPrivCall", notifyPrivCall)
        notifyChat = o.optBoolean("notifyChat", notifyChat); notifyAprs = o.optBoolean("notifyAprs", notifyAprs)
        qsyFollowMode = runCatching { QsyMode.valueOf(o.optString("qsyFollow", qsyFollowMode.name)) }.getOrDefault(qsyFollowMode)
        orientationMode = runCatching { OrientationMode.valueOf(o.optString("orientationMode", orientationMode.name)) }.getOrDefault(orientationMode)
        // Zoom values are clamped to 60..150, so a backup holding 200 gives 150.
        zoomPort = o.optInt("zoomPort", zoomPort).coerceIn(60, 150); zoomLand = o.optInt("zoomLand", zoomLand).coerceIn(60, 150)
        landscapeVariant = runCatching { LandscapeVariant.valueOf(o.optString("landscapeVariant", landscapeVariant.name)) }.getOrDefault(landscapeVariant)
        landscapeSwap = o.optBoolean("landscapeSwap", landscapeSwap)
        scanReturnView = runCatching { ScanReturnView.valueOf(o.optString("scanReturn", scanReturnView.name)) }.getOrDefault(scanReturnView)
        screenSaver = runCatching { ScreenSaver.valueOf(o.optString("screenSaver", screenSaver.name)) }.getOrDefault(screenSaver)
        screenSaverText = o.optString("screenSaverText", screenSaverText); screenSaverQrg = o.optString("screenSaverQrg", screenSaverQrg)
        aprsEnabled = o.optBoolean("aprsEnabled", aprsEnabled); aprsSsid = o.optInt("aprsSsid", aprsSsid); aprsComment = o.optString("aprsComment", aprsComment)
        aprsIntervalMin = o.optInt("aprsInterval", aprsIntervalMin); o.optString("aprsSymbol", "" + aprsSymTable + aprsSymCode).let { if (it.length >= 2) { aprsSymTable = it[0]; aprsSymCode = it[1] } }
        aprsSmartBeacon = o.optBoolean("aprsSmart", aprsSmartBeacon)
        aprsTgInComment = o.optBoolean("aprsTg", aprsTgInComment); aprsNetInComment = o.optBoolean("aprsNet", aprsNetInComment)
        // DMR-Werte nur übernehmen, wenn sie in der Sicherung stehen
        if (o.has("dmrId")) {
            dmrEnabled = o.optBoolean("dmrEnabled", dmrEnabled); dmrId = o.optInt("dmrId", dmrId); dmrPassword = o.optString("dmrPassword", dmrPassword); dmrBmPassword = o.optString("dmrBmPassword", dmrBmPassword)
            dmrHost = o.optString("dmrHost", dmrHost); dmrPort = o.optInt("dmrPort", dmrPort)
            dmrProto = o.optString("dmrProto", dmrProto); dmrNet = o.optString("dmrNet", dmrNet)
            dmrEssid = o.optString("dmrEssid", dmrEssid); dmrOptions = o.optString("dmrOptions", dmrOptions); dmrSlot = o.optInt("dmrSlot", dmrSlot)
            dmrRelinkMin = o.optInt("dmrRelinkMin", dmrRelinkMin); dmrStartRef = o.optInt("dmrStartRef", dmrStartRef)
            dmrVocoderMd380 = o.optBoolean("dmrVocoderMd380", dmrVocoderMd380); dmrAmbeHost = o.optString("dmrAmbeHost", dmrAmbeHost); dmrAmbePort = o.optInt("dmrAmbePort", dmrAmbePort)
            md380FwUrl = o.optString("md380FwUrl", md380FwUrl); md380FwAccepted = o.optBoolean("md380FwAccepted", md380FwAccepted)
            dmrHangSec = o.optInt("dmrHangSec", dmrHangSec); dmrGainDb = o.optInt("dmrGainDb", dmrGainDb)
            dmrMicGainDb = o.optInt("dmrMicGainDb", dmrMicGainDb); dmrTxAgc = o.optBoolean("dmrTxAgc", dmrTxAgc); dmrTxTreble = o.optInt("dmrTxTreble", dmrTxTreble); dmrMicSource = o.optInt("dmrMicSource", dmrMicSource)
            dmrAgc = o.optBoolean("dmrAgc", dmrAgc); dmrFixedTg = o.optInt("dmrFixedTg", dmrFixedTg)
            txDefaultDmr = o.optBoolean("txDefaultDmr", txDefaultDmr)
            radioMode = runCatching { RadioMode.valueOf(o.optString("radioMode", radioMode.name)) }.getOrDefault(radioMode)
            connectFm = o.optBoolean("connectFm", connectFm); connectDmr = o.optBoolean("connectDmr", connectDmr)
            val tgStr = o.optString("dmrTgs", "")
            // The DMR talkgroup list is replaced only when the key exists. Parsing matches load(),
            // but empty entries are skipped explicitly.
            if (o.has("dmrTgs")) {
                dmrTgs.clear()
                tgStr.split(',').forEach {
                    val c = it.trim(); if (c.isEmpty()) return@forEach; val priv = c.startsWith("P")
                    val n = c.dropWhile { ch -> !ch.isDigit() }.takeWhile { ch -> ch.isDigit() }.toIntOrNull()
                    n?.let { v ->
                        val slot = c.substringAfter('@', "").take(1).toIntOrNull() ?: 0
                        if (v > 0) dmrTgs.add(TgEntry(v, pc = priv, ts = slot, mute = c.contains("!")))
                    }
                }
            }
        }
        // alte Sicherung mit profilunabhängiger TG-Liste: an das aktive Profil, falls dessen Liste leer ist
        o.optString("tgs", "").let { if (it.isNotBlank()) active?.let { akt -> if (akt.tgs.isEmpty()) akt.tgs.addAll(TgEntry.listFromString(it)) } }
        // Profiles with empty lists are seeded from their network data, and every list is sorted
        // by number.
        profiles.forEach { p -> if (p.tgs.isEmpty()) seedTgs(p); p.tgs.sortBy { it.number } }
        // Buddies are cleared even when the backup has no "buddies" key; in that case the list
        // ends up empty.
        buddies.clear(); buddies.addAll(o.optString("buddies", "").split(",").map { it.trim().uppercase() }.filter { it.isNotBlank() })
        // Persists the imported state at once, so a later load() shows the same values.
        save(); true
    } catch (e: Exception) { load(); false }

    /**
     * Fills an empty list from the profile's primary talkgroup and its monitor string. Entries are
     * appended and not sorted; callers sort afterwards.
     */
    private fun seedTgs(p: NetworkProfile) {
        // Startliste: Primär-TG des Netzes + Monitor-TGs, mit Priorität aus dem Monitor-String
        val monitors = parseMonitorTgs(p.monitor)
        // Zero or negative numbers are dropped and duplicates removed, with the primary talkgroup
        // first. Primary 5300 with monitors 5300 and 91 gives [5300, 91].
        val nums = (listOf(p.primaryTg) + monitors.list)
            .filter { it > 0 }.distinct()
        nums.forEach { tg ->
            val prio = monitors.prio[tg] ?: 0
            p.tgs.add(TgEntry(tg, "", TgPrio.of(prio), false))
        }
    }

    /**
     * Used whenever no stored or imported profile could be read, so profiles is never left empty.
     */
    internal fun defaultProfile() = NetworkProfile("Neues Netz", "", 5300, 5300, "NOCALL", "", 0, "")
}
