package de.telsalix.jaytrxpoc

import android.os.Handler
import android.os.Looper
import android.util.Log

import de.telsalix.jaytrxpoc.audio.AudioDuck
import de.telsalix.jaytrxpoc.audio.AudioOut
import de.telsalix.jaytrxpoc.audio.BtSco
import de.telsalix.jaytrxpoc.audio.RxPipeline
import de.telsalix.jaytrxpoc.audio.TxPipeline
import de.telsalix.jaytrxpoc.data.Traffic
import de.telsalix.jaytrxpoc.net.MonitorTgs
import de.telsalix.jaytrxpoc.net.ReflectorClient
import de.telsalix.jaytrxpoc.net.ReflectorListener
import de.telsalix.jaytrxpoc.net.parseMonitorTgs
import de.telsalix.jaytrxpoc.sstv.SstvLink
import de.telsalix.jaytrxpoc.sstv.SstvSession

import java.net.DatagramPacket
import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.json.JSONObject

/**
 * Zentrale Funk-Logik: Funknetz-Client + TX/RX-Pipelines + Prio-Roaming.
 * Ergebnisse kommen über [RadioUi] zurück.
 */
class RadioController(
    private val host: String,
    private val tcpPort: Int,
    private val udpPort: Int,
    private val callsign: String,
    private val authKey: String,
    private val primaryTg: Int,
    private val monitorStr: String,
    var ui: RadioUi,
    private val nodeLocation: String = "",
    @Volatile var nodeLat: String = "",
    @Volatile var nodeLon: String = "",
    @Volatile var nodeLocator: String = "",   // Maidenhead-Locator
    private val nodeName: String = "",
    private val swVer: String = "0.1",      // für die NodeInfo-Registrierung am Reflektor
    private val clusterTg: Int = 0,       // optionaler Cluster-/Aggregations-TG (0 = aus)
    private val funknetzId: String = "",    // optionale Funknetz-ID
    private val nodeWebsite: String = ""    // Web-/Kontaktadresse

) {
    private var client: ReflectorClient? = null
    private val rx: RxPipeline

    // Dual-Watch / Monitor
    private var monitor: MonitorTgs = parseMonitorTgs(monitorStr)

    // Zustandsmaschine
    var currentTg = 0
        private set
    var isIdle = true
        private set
    var activeTalker = ""; private set
    var activeTalkerTg = 0; private set
    private var currentTgPrio = 0       // Prio-Wert des aktuellen TGs
    @Volatile private var lastActivity = 0L    // letzte Aktivität (auch RX) — für den Rückkehr-Timer
    @Volatile private var lastRxAudioAt = 0L        // letztes empfangenes Sprach-Paket

    // Talker-Watchdog — ein fehlendes „TALKER_STOP" darf den Funkbetrieb nie dauerhaft lahmlegen
    private val STALE_TALKER_MS = 8_000L

    // Neue Talker-Starts kurz NACH dem PTT-Loslassen sind das eigene TX-Echo des Reflektors:
    // nicht als Roaming- oder Anzeige-Konkurrent behandeln.
    @Volatile private var txEndedAt = 0L

    private val TX_ECHO_GRACE_MS = 1_500L

    // Rückkehr-Timer in Sekunden (0 = aus)
    var idleTimeoutSec = 60

    // Manuelles Halten: der gewählte TG bleibt aktiv (kein Rückkehr-Timer, kein Umspringen)
    @Volatile var holdMode = false

    // Einzelruf aktiv: kein automatisches Prio-Folgen
    @Volatile var prioBlocked = false

    // TX
    private var tx: TxPipeline? = null
    @Volatile private var transmitting = false
    val isTransmitting: Boolean get() = transmitting
    @Volatile var sstvSending = false; private set
    
    @Volatile private var pendingRestoreTg = 0 // gemerkter TG, der nach einem Reconnect wiederhergestellt werden muss

    @Volatile private var pendingRestoreUntil = 0L    // bis wann der Reconnect-Auto-Restore greift (ms epoch)

    // Einstellungen, die die Activity (Prefs) setzt, Erstbelegung; Setter unten wirken laufend.
    var micGainDb = 0
        set(value) {
            field = value; tx?.setMicGainDb(effectiveMicGain())
        }
    var noiseGate = 0
        set(value) {
            field = value; tx?.setNoiseGate(value)
        }
    var agcTx = false
        set(value) {
            field = value; tx?.setAgcEnabled(value)
        }
    var opusBitrate = 24000
    var platformFx = true
    var pttMuteMs = 0
    var pttToneFreqs: FloatArray = floatArrayOf()
    var totSeconds = 90
    var voxTimeoutSec = 15
    var txPunch = true

    // --- Bluetooth-Headset als Mikrofon (SCO) ---
    var btHeadsetMic = false      // Einstellung: BT-Mikro bevorzugen
    var micGainBtDb = 0           // eigene Aufnahmelautstärke für den BT-Kanal (dB)
        set(value) {
            // Takes effect on the TX gain only while btHeadsetMic is set.
            field = value; tx?.setMicGainDb(effectiveMicGain())
        }
    @Volatile var btScoHoldSec = 0 // SCO nach PTT-Loslassen noch so viele Sekunden halten (<0 = dauerhaft)
        set(value) {
            field = value; tx?.setMicGainDb(effectiveMicGain())
        }
    private val mainHandler = Handler(Looper.getMainLooper())
    // Periodische Prüfungen (tickIdle) jede Sekunde, solange der Controller läuft — auch bei dunklem Display
    private val idleTick = object : Runnable { override fun run() { tickIdle(System.currentTimeMillis()); mainHandler.postDelayed(this, 1000) } }

    // Aufnahmelautstärke je nach aktivem Kanal (lokal ODER Headset)
    private fun effectiveMicGain(): Int = if (btHeadsetMic) micGainBtDb else micGainDb

    // monitorTgs an den Server melden; no-op ohne Client
    fun sendMonitorTgs(tgs: List<Int>) {
        Log.i("jaytrxPoc", "sendMonitorTgs: $tgs verbunden=$isConnected")
        client?.sendTgMonitor(tgs)
    }

    // Monitor-Liste neu einlesen und an den Server melden.
    fun updateMonitor(monitorStr: String) {
        monitor = parseMonitorTgs(monitorStr)
        Log.i("jaytrxPoc", "updateMonitor: ${monitor.list} verbunden=$isConnected")
        client?.sendTgMonitor(monitor.list)
    }

    // Prio-Modus kommt direkt aus der UI (1 = nur Hinweis, 2 = sofort)
    private fun prioHint(): Boolean = ui.prioMode() == 1
    private fun prioNow(): Boolean = ui.prioMode() == 2

    /** Es läuft gerade ein Sprach-Durchgang: aktiver Sprecher oder RX-Ton in den letzten 2 s. */
    private fun listeningNow(now: Long = System.currentTimeMillis()): Boolean =
        activeTalker.isNotEmpty() || (lastRxAudioAt > 0 && now - lastRxAudioAt < 2000)

    @Volatile var restoreTgOnAuth = 0  // TG nach Auth wiederherstellen (Reconnect bei aktivem TG)

    init {
        // The RX pipeline is shared through AudioOut, so its settings outlive this controller.
        rx = AudioOut.pipeline

        rx.onLevel = { ui.onRxLevel(it) }
        // Telefonanruf: RX stumm schalten
        rx.callMuted = RadioSession.phoneCallActive
    }

    /** Einstellungs-Setter wirken auch OHNE Verbindung */
    var rxVolume: Float = 1.0f
        set(value) { field = value; rx.setVolume(value) }

    var agcRx: Boolean = true
        set(value) { field = value; rx.agc.setEnabled(value) }

    /** Lautsprecher-Lautstärke-Offset (dB) der Empfangspipeline. */
    var speakerGainDb: Int = 0
        set(value) { field = value; rx.setGainDb(value) }

    var micSource = 0
    /**
     * A negative value turns on automatic jitter with a base of 3 frames. Otherwise the value
     * counts 20 ms frames, capped at 0..10. For example, 150 ms gives 7 frames, and 250 ms gives
     * 12, which is capped to 10.
     */
    var jitterMs: Int = -1
        set(value) { field = value; rx.autoJitter = value < 0; val f = if (value < 0) 3 else (value / 20).coerceIn(0, 10); rx.baseJitterFrames = f; rx.jitterFrames = f }

    val userMuted: Boolean get() = rx.userMuted
    fun setUserMuted(muted: Boolean)      { rx.userMuted = muted }

    // Telefonanruf: RX stumm, laufendes TX beenden
    fun setCallMuted(muted: Boolean) {
        rx.callMuted = muted
        // An incoming call ends any voice TX. An SSTV send is not stopped by pttUp.
        if (muted && transmitting) pttUp()
    }

    /**
     * Counts as connected only after authentication, not just after the socket connects.
     */
    val isConnected: Boolean get() = client?.authenticated == true

    fun restartRxAudio() {
        rx.requestRestart()
    }

    // Node-Info periodisch neu senden
    @Volatile private var lastNodeInfoAt = 0L
    private val nodeInfoIntervalMs = 5 * 60_000L

    fun connect() {
        val listener = object : ReflectorListener {
            override fun onLog(msg: String, level: String) { ui.log(msg, level) }
            override fun onAuthOk(clientId: Int) {
                // Reconnect-Restore: Vorrang hat der explizit gemerkte TG, danach der Hold-TG.
                val restoreTg = when {
                    restoreTgOnAuth >= 1 -> restoreTgOnAuth
                    holdMode && currentTg >= 1 -> currentTg
                    else -> 0
                }
                // restoreTg must be read before currentTg is zeroed below, or the hold-TG branch
                // could never match. It is cleared so a later auth does not restore it again.
                restoreTgOnAuth = 0
                ui.onConnected(clientId)

                client?.sendTgMonitor(monitor.list)          // monitorTgs-Liste an den Server melden
                // Every login starts in scan on TG 0. The restore further down then switches away
                // from it, so this order must stay.
                client?.selectTg(0)                          // nach der Anmeldung im Scan starten
                currentTg = 0; isIdle = true; lastActivity = 0
                ui.onTgChanged(0)

                client?.sendNodeInfo(buildNodeInfoJson())    // Node-Information mitschicken
                lastNodeInfoAt = System.currentTimeMillis()

                // Paired with release("fm") in onDisconnected, disconnect() and markLinkDown().
                AudioOut.acquire("fm")
                // Re-applies the RX settings after the output has been acquired.
                rx.setGainDb(speakerGainDb)
                rx.agc.setEnabled(agcRx)
                if (restoreTg >= 1) {
                    DebugLog.log("Reconnect: TG $restoreTg wiederherstellen (hold=$holdMode)")
                    switchTg(restoreTg)
                    // tickIdle prüft bis zu 5 s, ob der TG wirklich steht, und setzt ihn sonst erneut.
                    pendingRestoreTg = restoreTg
                    pendingRestoreUntil = System.currentTimeMillis() + 5000
                }
            }
            override fun onDisconnected() { AudioOut.release("fm"); ui.onDisconnected() }
            override fun onBlocked(text: String) { ui.onBlocked(text) }
            override fun onPrivCall(text: String) { ui.onPrivCall(text) }
            override fun onTalkerStart(tg: Int, call: String) { rx.agc.onTalkerStart(); handleTalkerStart(tg, call); ui.onTalker(tg, call, true) }

            override fun onTalkerStop(tg: Int, call: String) {
                handleTalkerStop(tg)
                ui.onTalker(tg, call, false)
            }
            override fun onQsyRequest(tg: Int) { ui.onQsy(tg) }

            override fun onAudio(pcm: ByteArray, seq: Int) {
                // Audio arriving in scan is dropped without touching lastRxAudioAt. It therefore
                // neither ducks nor counts as a running transmission.
                if (isIdle) return                      // im Scan kein Audio wiedergeben
                val now = System.currentTimeMillis()
                lastActivity = now;  lastRxAudioAt = now
                rx.pushOpus(pcm, seq)
                // With a known talker the duck is already held from handleTalkerStart.
                if (activeTalker.isEmpty()) updateDuck()
            }
        }
        // SSTV-Empfang: rohes PCM mitschneiden
        rx.onRawPcm = { SstvSession.feed(it) }
        val c = ReflectorClient(host, tcpPort, udpPort, callsign, authKey, listener)
        client = c
        // Connects on its own thread. Results arrive through the listener callbacks.
        Thread { c.connect() }.start()
        mainHandler.removeCallbacks(idleTick); mainHandler.postDelayed(idleTick, 1000)
    }

    fun disconnect() {
        // TX is stopped before the client is disconnected, so no packets go out on a closed link.
        mainHandler.removeCallbacks(idleTick)
        tx?.stop(); tx = null; transmitting = false; activeTalker = ""
        AudioDuck.release()
        if (BtSco.active) BtSco.disable()
        AudioOut.release("fm")
        client?.disconnect()
    }

    /** Verbindung als verloren markieren: Client trennen und Audio-Ausgabe freigeben. */
    fun markLinkDown() {
        // Errors from an already broken link are ignored so the audio release below always runs.
        try { client?.disconnect() } catch (_: Exception) {}
        AudioOut.release("fm")
    }

    private fun buildNodeInfoJson(): String = JSONObject().apply {
        put("sw", "JaYTrX-App")
        put("swVer", swVer)
        put("DefaultTG", primaryTg.toString())
        if (clusterTg >= 1) put("clusterTG", clusterTg.toString())
        if (funknetzId.isNotBlank()) put("FunknetzID", funknetzId)
        // Privat-/Direktruf-Ziel
        put("privateCallTo", privateCallTo)

        put("Mode", "FM")
        put("Type", "3")
        put("Verbund", "FM-Funknetz")
        put("Website", nodeWebsite.ifBlank { "radio.example/app" })
        if (nodeName.isNotBlank()) put("Sysop", nodeName)
        if (nodeLocation.isNotBlank()) put("Location", nodeLocation)
        if (nodeLat.isNotBlank() && nodeLon.isNotBlank()) {
            put("LAT", nodeLat)
            put("LONG", nodeLon)
        }
        if (nodeLocator.isNotBlank()) put("Locator", nodeLocator)
    }.toString()

    /** Privat-/Direktruf-Ziel für die Node-Info (leer = keins). */
    @Volatile private var privateCallTo: String = ""
    fun getPrivateCallTo(): String = privateCallTo

    /** TG für die Log-Ausgabe: bei laufendem Einzelruf PRIVATCALL statt der TG-Nummer. */
    private fun tgLog(tg: Int) = if (privateCallTo.isBlank()) tg.toString() else "PRIVATCALL"

    fun setPrivateCallTo(call: String) {
        privateCallTo = call.trim()
        // Does nothing when not connected. The next auth sends the node info anyway.
        sendNodeInfoNow()    // Änderung sofort mitteilen, nicht auf den 5-Min-Lauf warten
    }

    fun sendNodeInfoNow() {
        if (!isConnected) return
        client?.sendNodeInfo(buildNodeInfoJson())
        lastNodeInfoAt = System.currentTimeMillis()
    }

    /** Neue GPS-Koordinaten für die Node-Info — direkt mitschicken, wenn schon länger kein Senden war. */
    fun updateNodePosition(lat: String, lon: String, locator: String) {
        nodeLat = lat; nodeLon = lon; nodeLocator = locator
        // Wenn schon länger keine Node-Info raus ging, direkt mit den neuen Koordinaten schicken
        if (isConnected && System.currentTimeMillis() - lastNodeInfoAt > 60_000) sendNodeInfoNow()
    }

    // ── Roaming-Logik ──
    // Im Idle gewinnt, wer zuerst spricht — außer ein anderer Monitor-TG hat eine höhere
    // Priorität. Der Prio-Modus aus der UI steuert, ob ein höherer Prio-TG sofort roamt,
    // vorgemerkt oder nur als Hinweis gemeldet wird.
    private var pendingPrioTg = 0
    private var pendingPrioAt = 0L
    private val activeByTg = HashMap<Int, String>()   // TG → aktueller Sprecher

    /** Eigenes Rufzeichen (ohne SSID) gegen Talker-Call vergleichen. */
    private fun isOwnCall(call: String): Boolean =
        call.substringBefore('-').equals(callsign.substringBefore('-'), ignoreCase = true)

    private fun handleTalkerStart(tg: Int, call: String) {
        // Only the own call counts as an echo, and only while transmitting or within
        // TX_ECHO_GRACE_MS after the end. A call 1,600 ms after release is treated as a normal
        // talker.
        val justTransmitted = transmitting || (txEndedAt != 0L && System.currentTimeMillis() - txEndedAt < TX_ECHO_GRACE_MS)
        if (isOwnCall(call) && justTransmitted) {
            // Eigenes TX-Echo des Reflektors: weder Roaming noch Anzeige.
            DebugLog.log("TALKER_START tg=${tgLog(tg)} call=$call -> SKIP(eigenes TX-Echo)")
            return
        }
        val prio = monitor.prio[tg] ?: 0
        // The home TG is a roaming target even when it is not in the monitor list. Its prio is 0
        // unless the list gives one.
        val monitorTg = tg in monitor.list || tg == primaryTg   // Monitor-TG oder Stamm-TG: Roaming-Ziel
        // Den aktuellen Sprecher pro TG immer merken — nicht nur im Idle.
        if (monitorTg) activeByTg[tg] = call
        Log.i("jaytrxPoc", "TALKER_START tg=$tg call=$call | isIdle=$isIdle currentTg=$currentTg")
        DebugLog.log("TALKER_START tg=${tgLog(tg)} call=$call mon=$monitorTg idle=$isIdle cur=${tgLog(currentTg)} prio=$prio curPrio=$currentTgPrio hold=$holdMode")

        // Branch order matters. A private call beats "hint only", which beats deferring during a
        // running transmission, which beats the immediate switch.
        when {
            isIdle && monitorTg -> {
                activateTg(tg)
                activeTalker = call
                activeTalkerTg = tg
                lastRxAudioAt = 0
                currentTgPrio = prio
            }
            !isIdle && tg == currentTg -> {
                // Gleicher TG: Sprecher-Anzeige aktualisieren
                activeTalker = call
                activeTalkerTg = tg
                lastRxAudioAt = 0
            }
            !isIdle && tg != currentTg && monitorTg && prio > currentTgPrio && prioBlocked ->
                // Einzelruf: kein Prio-Folgen, kein Hinweis, nichts wird vorgemerkt.
                DebugLog.log("TALKER_START tg=${tgLog(tg)} -> Prio $prio, aber Einzelruf läuft — bleibe")
            !isIdle && tg != currentTg && monitorTg && prio > currentTgPrio && prioHint() -> {
                // Einstellung „nur Hinweis": kein Wechsel
                DebugLog.log("TALKER_START tg=${tgLog(tg)} -> Prio $prio, Einstellung „nur Hinweis\" — bleibe")
                ui.onPrioTalker(tg, call)
            }
            // While transmitting, the higher-prio TG is always only deferred. While listening, it
            // is deferred unless prio mode 2 ("now") is set.
            !isIdle && tg != currentTg && monitorTg && prio > currentTgPrio &&
            (transmitting || (listeningNow() && !prioNow())) -> {
                    // Laufender Durchgang: Prio-TG vormerken; tickIdle wechselt,
                    // sobald die Leitung frei ist.
                    pendingPrioTg = tg; pendingPrioAt = System.currentTimeMillis()
                    DebugLog.log("TALKER_START tg=${tgLog(tg)} -> Prio $prio vorgemerkt " +
                        "(laufender Durchgang auf ${tgLog(currentTg)}, hold=$holdMode)")
                    ui.onPrioTalker(tg, call)
            }
            // Transmitting never reaches this branch because the one above catches it, so
            // activateTg below is not suppressed.
            !isIdle && tg != currentTg && monitorTg && prio > currentTgPrio -> {
                DebugLog.log("TALKER_START tg=${tgLog(tg)} -> Prio $prio > $currentTgPrio: Wechsel" +
                    (if (listeningNow()) " (sofort, laufender Durchgang auf ${tgLog(currentTg)})" else ""))
                // Reste des unterbrochenen Durchgangs verwerfen
                if (listeningNow()) rx.flush()
                activateTg(tg)
                activeTalker = call
                activeTalkerTg = tg
                lastRxAudioAt = 0
                currentTgPrio = prio
                ui.onPrioSwitch(tg)
            }
            else ->
                DebugLog.log("TALKER_START tg=${tgLog(tg)} -> no-roam (idle=$isIdle mon=$monitorTg hold=$holdMode)")
        }
        updateDuck()
    }

    private fun handleTalkerStop(tg: Int) {
        // The entry is dropped for any TG, even one not tracked, so pickActiveMonitoredTg only
        // sees TGs with a running speaker.
        activeByTg.remove(tg)
        if (tg == currentTg || tg == activeTalkerTg) {
            activeTalker = ""; activeTalkerTg = 0
            lastActivity = System.currentTimeMillis()
            // Sprecherende: läuft auf einem höher priorisierten Monitor-TG ein Durchgang, dorthin wechseln.
            if (!prioBlocked && !prioHint()) {
                // A deferred prio TG takes precedence over the search below. The switch is left to
                // tickIdle.
                if (pendingPrioTg != 0) {
                    // Vorgemerkter Prio-TG: tickIdle übernimmt den Wechsel.
                } else if (!transmitting && tg == currentTg) {
                    val bestPrio = pickActiveMonitoredTg(currentTg)
                    val bestPrioVal = bestPrio?.let { monitor.prio[it] } ?: 0
                    // Switches only to a strictly higher prio. A TG with the same prio does not
                    // pull the node away.
                    if (bestPrio != null && bestPrioVal > currentTgPrio) {
                        DebugLog.log("TALKER_STOP tg=${tgLog(tg)} -> Prio-TG ${tgLog(bestPrio)} (Prio $bestPrioVal) läuft: Wechsel")
                        activateTg(bestPrio)
                        activeTalker = activeByTg[bestPrio] ?: ""; activeTalkerTg = bestPrio
                        currentTgPrio = bestPrioVal
                        startIdleIfQuiet()
                        ui.onPrioSwitch(bestPrio)
                    }
                }
            }
        }
        updateDuck()
    }

    /** Fremd-Audio ducken, solange TX, ein Sprecher oder frischer (nicht stummer) RX-Ton aktiv ist. */
    private fun updateDuck() {
        // RX audio in the last 1,500 ms counts only while FM output is not muted.
        val rxBack = lastRxAudioAt > 0 &&
            System.currentTimeMillis() - lastRxAudioAt < 1500 && !rx.fmMuted
        if (transmitting || activeTalker.isNotEmpty() || rxBack) AudioDuck.acquire()
        else AudioDuck.release()
    }

    /** Monitor-TG (außer exclude) mit laufendem Sprecher und höchster Prio, sonst null. */
    private fun pickActiveMonitoredTg(exclude: Int): Int? =
        activeByTg.keys
            .filter { it != exclude && (it in monitor.list || it == primaryTg) }
            .maxByOrNull { monitor.prio[it] ?: 0 }

    /** Ohne Sprecher auf einem aktiven TG: Rückkehr-Timer ab jetzt laufen lassen. */
    private fun startIdleIfQuiet() {
        if (activeTalker.isEmpty() && !isIdle && currentTg != 0) lastActivity = System.currentTimeMillis()
    }

    private fun activateTg(tg: Int) {
        // TG 0 and the current TG are no-ops, so roaming never selects scan through here.
        if (tg == 0 || tg == currentTg) return
        // Während TX kein automatischer TG-Wechsel — das würde die Übertragung kappen.
        if (transmitting) { Log.i("jaytrxPoc", "activateTg (Roaming) während TX unterdrückt -> $tg"); return }
        Log.i("jaytrxPoc", "activateTg (Roaming): $currentTg -> $tg")

        isIdle = false                // Scan beenden; TG nur aufschalten, KEIN TX
        // A zero lastActivity makes tickIdle start the return timer on its first tick without a
        // speaker.
        currentTg = tg; lastActivity = 0
        client?.selectTg(tg)
        ui.onTgChanged(tg)
    }

    /** Periodische Prüfungen: Node-Info, Prio-Vormerkung, Reconnect-Restore, Watchdog, Rückkehr-Timer. */
    fun tickIdle(now: Long) {
        updateDuck()
        // Node-Info alle paar Minuten auffrischen
        if (isConnected && now - lastNodeInfoAt > nodeInfoIntervalMs) sendNodeInfoNow()

        // Vorgemerkten Prio-TG nachholen, sobald die Leitung frei ist (≥ 800 ms ohne RX-Ton);
        // die Vormerkung verfällt nach 120 s oder wenn sie nicht mehr gilt.
        if (pendingPrioTg != 0) {
            val pt = pendingPrioTg
            val pp = monitor.prio[pt] ?: 0
            // The deferral is dropped when roaming is blocked or set to hint only, when the TG is
            // already active, when its prio no longer beats the current one, or after 120 s.
            if (prioBlocked || prioHint() || pt == currentTg || pp <= currentTgPrio ||
                    now - pendingPrioAt > 120_000) {
                pendingPrioTg = 0
            } else if (!transmitting && !listeningNow(now) && now - lastRxAudioAt >= 800) {
                // Cleared before activateTg, so a suppressed or failed switch is not retried.
                pendingPrioTg = 0
                DebugLog.log("Prio-TG ${tgLog(pt)} (Prio $pp): Ruhe auf ${tgLog(currentTg)} -> Wechsel" +
                    (if (activeByTg[pt] == null) " (dort inzwischen Ruhe -> Rückkehr-Timer läuft)" else ""))
                activateTg(pt)
                activeTalker = activeByTg[pt] ?: ""; activeTalkerTg = pt
                lastRxAudioAt = 0
                currentTgPrio = pp
                startIdleIfQuiet()  // Dort schon wieder Ruhe → Rückkehr-Timer läuft
                ui.onPrioSwitch(pt)
            }
        }

        // Reconnect-Auto-Restore: den gewünschten TG erneut setzen, falls er nach der Anmeldung
        // nicht steht — nicht während TX oder eines laufenden Durchgangs.
        if (pendingRestoreTg >= 1) {
            // The expiry check runs first, so a restore never fires more than 5 s after auth.
            // Offline, during TX, or with a talker, it only waits.
            when {
                now > pendingRestoreUntil -> pendingRestoreTg = 0        // Frist abgelaufen
                !isConnected -> Unit
                currentTg == pendingRestoreTg -> pendingRestoreTg = 0    // bestätigt
                transmitting || activeTalker.isNotEmpty() -> Unit
                else -> { val wt = pendingRestoreTg; pendingRestoreTg = 0
                    DebugLog.log("Reconnect: TG $wt stand nicht (cur=$currentTg) -> erneut setzen")
                    switchTg(wt) }
            }
        }

        // Talker-Watchdog: bleibt TALKER_STOP aus, den Talker nach Stille lösen
        if (activeTalker.isNotEmpty() && !transmitting && lastRxAudioAt > 0 && now - lastRxAudioAt > STALE_TALKER_MS) {
            // Fires only after RX audio has been seen and then stopped for more than 8 s. A talker
            // that never delivered audio is not released by this check.
            val who = activeTalker; val tg = activeTalkerTg
            ui.log("Watchdog: hängenden Talker $who (TG $tg) gelöst -> Scan", "warn")
            activeByTg.remove(tg)
            activeTalker = ""; activeTalkerTg = 0; currentTgPrio = 0
            ui.onTalker(tg, who, false)
            // In hold mode the TG stays selected and only the talker is cleared.
            if (!holdMode) {
                isIdle = true; currentTg = 0; lastActivity = 0
                if (isConnected) {
                    client?.selectTg(0)
                    ui.onTgChanged(0)
                }
            }
            updateDuck()
        }

        // Ab hier Rückkehr-Timer — nicht im Halte-Modus.
        if (holdMode) return

        if (isConnected && !isIdle && !transmitting && activeTalker.isEmpty() && idleTimeoutSec > 0) {
            // A zero means the timer has not started yet. activateTg and the auth handler set it
            // that way.
            if (lastActivity == 0L) {
                lastActivity = now   // Rückkehr-Timer ab jetzt
                DebugLog.log("Rückkehr-Timer gestartet (TG ${tgLog(currentTg)} ohne Sprecher, ${idleTimeoutSec}s)")
            }
            // With idleTimeoutSec = 60, scan resumes once more than 60,000 ms pass without a
            // speaker or TX.
            if (lastActivity > 0 && now - lastActivity > idleTimeoutSec * 1000L) {
                goIdle()
            }
        }
    }

    /** Harter Resume-Scan: Merken, Talker und Timer zurücksetzen — nicht während TX oder frischem RX-Ton. */
    fun resumeScan() {
        val now = System.currentTimeMillis()
        // Refused during TX, or when RX audio arrived less than 1,500 ms ago.
        if (!transmitting && (lastRxAudioAt <= 0 || now - lastRxAudioAt >= 1500)) {
            activeByTg.clear(); activeTalker = ""; activeTalkerTg = 0; currentTgPrio = 0
            isIdle = true; currentTg = 0; lastActivity = 0
            if (isConnected) { client?.selectTg(0); ui.onTgChanged(0) }
            updateDuck()
        }
    }

    private fun goIdle() {
        if (isIdle) return

        // Zurück in den Scan; läuft auf einem anderen Monitor-TG gerade ein Durchgang, direkt dorthin.
        val bestPrio = pickActiveMonitoredTg(currentTg)
        // All state is reset first. activateTg then sets isIdle back to false when a speaker is
        // found elsewhere.
        isIdle = true; activeTalker = ""; activeTalkerTg = 0; currentTg = 0; currentTgPrio = 0
        if (bestPrio != null) {
            activateTg(bestPrio)
            activeTalker = activeByTg[bestPrio] ?: ""
            activeTalkerTg = bestPrio
            lastRxAudioAt = 0
            currentTgPrio = monitor.prio[bestPrio] ?: 0
        } else {
            client?.selectTg(0)
            ui.onTgChanged(0)
        }
        updateDuck()
    }

    /** Zyklischer TG-Wechsel in Monitor-Reihenfolge (ohne Monitor-Liste: Stamm-TG). */
    fun stepTg(delta: Int) {
        val tgs = if (monitor.list.isEmpty()) listOf(primaryTg) else monitor.list
        val i = tgs.indexOf(currentTg)
        // Wraps in both directions. If the current TG is not in the list, it counts as index 0.
        // With the list [1,2,3] and delta -1, (0 - 1 + 3) % 3 = 2 selects TG 3. Adding tgs.size
        // keeps the index non-negative for a step of -1.
        val next = tgs[((if (i < 0) 0 else i) + delta + tgs.size) % tgs.size]
        switchTg(next)
    }

    /** Manuelle TG-Wahl. */
    fun selectTg(tg: Int) {
        switchTg(tg)
    }

    private fun switchTg(tg: Int) {
        // Ignored while not authenticated and for TG 0 or negative TGs. Scan is only entered
        // through goIdle, resumeScan or the watchdog.
        if (!isConnected || tg < 1) return
        if (transmitting) { Log.i("jaytrxPoc", "switchTg während TX ignoriert (erst loslassen) -> $tg"); return }
        Log.i("jaytrxPoc", "switchTg: $currentTg -> $tg (manuell)")
        isIdle = false; activeTalker = ""; activeTalkerTg = 0
        currentTg = tg
        currentTgPrio = monitor.prio[tg] ?: 0
        // Unlike activateTg, the return timer starts immediately from this switch.
        lastActivity = System.currentTimeMillis()
        client?.selectTg(tg)
        ui.onTgChanged(tg)
    }

    /** Gehaltenes SCO nach der Haltezeit (sonst 300 ms) freigeben. */
    @Synchronized
    fun releaseHeldSco() {
        if (transmitting || !BtSco.active) return
        mainHandler.removeCallbacks(scoTail)
        // Any hold value of zero or below, including permanent hold, gives 300 ms here.
        mainHandler.postDelayed(scoTail, if (btScoHoldSec > 0) btScoHoldSec * 1000L else 300L)
    }

    /** Mikrofon für ms Millisekunden stumm schalten. */
    fun muteMicFor(ms: Int) {
        if (ms <= 0) return
        tx?.muteUntilMs = System.currentTimeMillis() + ms
    }

    /** null = Senden ist frei; sonst der sichtbare Grund (für Sperren und den Status). */
    fun sstvBlockReason(): String? = when {
        // The first matching reason is reported. A missing client is checked before login state,
        // TG, TX and talker.
        client == null -> "Kein Funknetz-Client"
        !isConnected -> "Funknetz nicht angemeldet"
        !SstvSession.isTg(currentTg) -> "Senden nur auf TG ${SstvSession.tgList}"
        transmitting -> "Es wird gerade gesendet"
        activeTalker.isNotEmpty() -> "$activeTalker sendet gerade"
        else -> null
    }

    /** SSTV-Sendung direkt über den UDP-Kanal starten (ohne Mikrofon).
     *  null, wenn Senden gerade nicht möglich ist. */
    fun sstvBegin(): SstvLink? {
        val c = client ?: return null
        if (sstvBlockReason() != null) return null
        val sock = c.udpSocket() ?: return null
        val target = c.udpTarget()
        // Flushed before TX so buffered RX audio does not play as the SSTV side tone starts.
        rx.flush()
        c.setTx(true)
        transmitting = true
        sstvSending = true
        return SstvLink(
            { opus ->
                // Audio-Paket: Typ 101, Client-ID, Sequenz, Länge, Opus-Daten
                val data = ByteBuffer.allocate(8 + opus.size)
                    .order(ByteOrder.BIG_ENDIAN)
                    .putShort(101).putShort(c.clientId.toShort()).putShort(c.nextSeq().toShort())
                    .putShort(opus.size.toShort()).put(opus).array()
                // Send errors are swallowed, and the packet is then not counted. Each frame uses
                // c.nextSeq(), the same counter as voice TX. For 60 Opus bytes the datagram is 68
                // bytes.
                try { sock.send(DatagramPacket(data, data.size, target))
                      Traffic.add(Traffic.Src.AUDIO_TX, data.size + 28) } catch (_: Exception) {}
            },
            { rx.pushSideTone(it) },
            {
                // TX-Ende-Paket: Typ 102, Client-ID, Sequenz
                val end = ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN)
                    .putShort(102).putShort(c.clientId.toShort()).putShort(c.nextSeq().toShort()).array()
                // The end packet is sent from its own thread so the caller never blocks on the
                // socket.
                Thread { try { sock.send(DatagramPacket(end, end.size, target)) } catch (_: Exception) {} }.start()
                c.setTx(false)
                transmitting = false
                sstvSending = false
                // Starts the echo grace window, so the reflector echoing the own call is ignored.
                txEndedAt = System.currentTimeMillis()
                lastActivity = txEndedAt
                rx.flush()   // Eigensend-Echo verwerfen
            }
        )
    }

    /**
     * PTT gedrückt: TX auf dem aktuellen TG starten; ohne TG auf den Stamm- oder ersten Monitor-TG.
     */
    fun pttDown() {
        val c = client ?: return
        if (!c.authenticated) return
        // Voice PTT is refused while an SSTV send runs, and on an SSTV TG while SSTV is enabled.
        if (sstvSending || (SstvSession.enabled && SstvSession.isTg(currentTg))) return  // TX gehört gerade SSTV
        // A second press while a pipeline exists is ignored. Only pttUp clears tx.
        if (tx != null) return              // sendet bereits
        if (RadioSession.phoneCallActive) {
            ui.log("TX blockiert: Telefonanruf aktiv", "warn"); return
        }
        // The fallback TG must be set before transmitting becomes true, because switchTg ignores
        // calls during TX.
        if (currentTg < 1) {
            val t = if (primaryTg >= 1) primaryTg else (monitor.list.firstOrNull() ?: 0)
            if (t >= 1) switchTg(t)
        }
        Log.i("jaytrxPoc", "PTT DOWN -> TX auf currentTg=$currentTg")
        // BT-Headset-Mikrofon: geplante SCO-Freigabe abbrechen und SCO einschalten
        if (btHeadsetMic) { mainHandler.removeCallbacks(scoTail); BtSco.enable() }

        rx.flush()
        rx.transmitting = true
        c.setTx(true)
        transmitting = true
        startTxPipeline()
        updateDuck()
        ui.onTx(true)
    }

    private fun startTxPipeline() {
        val c = client ?: return
        // With SCO up, source 0 is used instead of the chosen micSource.
        val src = if (btHeadsetMic && BtSco.active) 0 else micSource
        val controller = this
        // udpSocket() must be non-null here. A null socket throws.
        tx = TxPipeline(c.udpSocket()!!, c.udpTarget(), c.clientId, { c.nextSeq() }, { level -> ui.onVu(level) }, effectiveMicGain(), noiseGate,
            agcTx, opusBitrate, platformFx, src, pttMuteMs, pttToneFreqs, totSeconds, voxTimeoutSec, txPunch, { reason ->
                // Automatischer TX-Stopp (z.B. Zeitlimit) kommt aus dem Sende-Thread: auf dem Main-Thread beenden
                mainHandler.post {
                    if (controller.transmitting) {
                        controller.pttUp()
                        controller.ui.onTxAutoStop(reason)
                    }
                }
            }, {
                // Mikrofon liefert nur Stille: auf dem Main-Thread melden
                mainHandler.post { controller.ui.onTxAutoStop("MIC-STUMM") }
            })
        tx!!.start()
    }

    /**
     * Shares the controller lock with releaseHeldSco, so the scoTail scheduling of the two does
     * not interleave.
     */
    @Synchronized
    fun pttUp() {
        // During SSTV the end callback of the SstvLink resets transmitting, so PTT release does
        // nothing.
        if (sstvSending) return   // SSTV-Sendung beendet sich selbst
        tx?.stop(); tx = null
        client?.setTx(false)
        // txEndedAt starts the echo grace window used by handleTalkerStart.
        transmitting = false; txEndedAt = System.currentTimeMillis(); rx.transmitting = false
        rx.flush()
        updateDuck()
        // Sendeende startet den Rückkehr-Timer neu
        lastActivity = System.currentTimeMillis()
        ui.onVu(0)
        ui.onTx(false)
        // SCO je nach Haltezeit halten oder verzögert freigeben
        if (BtSco.active) {
            mainHandler.removeCallbacks(scoTail)
            if (btScoHoldSec < 0)         rx.requestRestart()   // Dauerhalt: SCO bleibt für den RX
            else if (btScoHoldSec > 0) { rx.requestRestart(); mainHandler.postDelayed(scoTail, btScoHoldSec * 1000L) }
            else                          mainHandler.postDelayed(scoTail, 500)
        } else {
            rx.requestRestart()
        }
    }

    // SCO freigeben und die RX-Ausgabe neu starten.
    private val scoTail = Runnable { BtSco.disable(); rx.requestRestart() }

    // Notruf-Taste: derzeit nur ein Log-Eintrag.
    fun emergency() { ui.log("🆘 EMERGENCY gedrückt (F4)", "warn") }
}
