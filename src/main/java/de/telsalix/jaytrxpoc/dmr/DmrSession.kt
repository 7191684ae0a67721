/*
 * Keeps the DMR network sessions, the vocoder pipeline and the receive and transmit state that the
 * UI reads. start either reuses a matching MMDVM session or rebuilds everything. It then opens one
 * MMDVM client or one Rewind client per talkgroup, builds the vocoder on a background thread and
 * routes each client's state, call-start, audio and call-end callbacks into the shared volatile
 * fields. wantsCall decides which incoming calls are taken, using lockTg, lockUntil, holdMode and
 * the private-call fields. Only the session recorded in curOwner passes audio to DmrVoiceRx.
 * txDown and txUp start and stop DmrVoiceTx on one control thread, and stop bumps vocoderGen so
 * that a vocoder finished late is discarded.
 */
package de.telsalix.jaytrxpoc.dmr

import android.content.Context
import de.telsalix.jaytrxpoc.DebugLog
import de.telsalix.jaytrxpoc.audio.RxArbiter
import de.telsalix.jaytrxpoc.data.AppState
import de.telsalix.jaytrxpoc.data.CallDb
import de.telsalix.jaytrxpoc.data.Geo
import de.telsalix.jaytrxpoc.data.RadioMode
import de.telsalix.jaytrxpoc.vocoder.AmbeRate
import de.telsalix.jaytrxpoc.vocoder.AmbeServerVocoder
import de.telsalix.jaytrxpoc.vocoder.Md380FwVocoder
import de.telsalix.jaytrxpoc.vocoder.PipelineVocoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object DmrSession {

    const val PC_HOLD_MS = 30_000L
    /**
     * Window after the last private-call activity during which pcHoldsSide stays true; e.g.
     * pcLastAt 40 s ago gives true, 61 s ago gives false.
     */
    const val PC_SIDE_MS = 60_000L

    /** Eine Sitzung je **Sprechgruppe** (REWIND trägt je Sitzung genau eine TG). */
    private val clients = ArrayList<DmrLink>()

    // Status für die Anzeige.
    @Volatile private var online = false
    /** Ids der Sitzungen, die zuletzt ONLINE gemeldet haben. */
    private val onlineIds = ConcurrentHashMap.newKeySet<Int>()
    /**
     * True while at least one session id is in onlineIds; only the onState callback in newClient
     * and stop change it.
     */
    val isOnline: Boolean get() = online
    /** Letzte Zustandsmeldung einer Sitzung (z. B. "Anmeldung abgelehnt (NAK) …"); leer ohne Sitzung. */
    @Volatile var linkInfo = ""
        private set
    /**
     * Set by an accepted call start, cleared by that call's end, by dropCurrentCall or by stop;
     * wantsCall, audible and the late CallDb callback depend on it.
     */
    @Volatile var receiving = false
        private set
    @Volatile var talker: String = ""
        private set
    @Volatile var talkerName: String = ""
        private set
    @Volatile var talkerLoc: String = ""
        private set
    @Volatile var talkerTg = 0
        private set
    @Volatile var talkerPrivate = false
        private set
    /**
     * Written only when onCallStart sees a new src/dst pair, so repeated start callbacks for the
     * same call keep the first time.
     */
    @Volatile var talkerSince = 0L
        private set

    @Volatile var transmitting = false
        private set
    /**
     * Must be true before start, otherwise start only tears down and stores the state;
     * runningMmdvm also requires it before reusing a session.
     */
    @Volatile var wanted = false
    /**
     * The lastTalker fields are copied from the current talker at call end, and only when that
     * call was audible.
     */
    @Volatile var lastTalker: String = ""
        private set
    @Volatile var lastTalkerName: String = ""
        private set
    @Volatile var lastTalkerLoc: String = ""
        private set
    @Volatile var lastTalkerTg = 0
        private set
    @Volatile var lastTalkerAt = 0L
        private set
    /**
     * Set when a private call is accepted; while it is set and a call is being received, wantsCall
     * refuses every group call.
     */
    @Volatile private var pcActive = false
    /**
     * DMR ID of the private-call partner, 0 in group mode; when positive, txDown sends to it
     * instead of txTg and wantsCall refuses group calls.
     */
    @Volatile var privateTo = 0
        private set
    /**
     * Called once per new incoming private call with the caller's callsign, or the raw ID when
     * none is known.
     */
    var onPrivateCall: (String) -> Unit = {}
    /** Ein hörbarer Empfang ist zu Ende. */
    var onRxEnd: () -> Unit = {}
    /**
     * Receives talker and talkerTg each time a CallDb entry is shown, including entries that the
     * lookup delivers later.
     */
    var onHeard: (String, Int) -> Unit = { _, _ -> }

    /** Privatverbindung gewählt oder vor weniger als [PC_SIDE_MS] noch genutzt? */
    fun pcHoldsSide(): Boolean =
        privateTo > 0 || (pcLastAt > 0 && System.currentTimeMillis() - pcLastAt < PC_SIDE_MS)

    /**
     * Time of the last private-call activity, 0 for none; endPrivateByUser forces 0 so pcHoldsSide
     * turns false at once.
     */
    @Volatile var pcLastAt = 0L
        private set
    @Volatile var privateAt = 0L
        private set

    /**
     * Only acts while a partner is set; with privateTo 0 both timestamps stay as they are.
     */
    fun touchPrivate() {
        if (privateTo > 0) {
            privateAt = System.currentTimeMillis()
            pcLastAt = privateAt
        }
    }
    /** Der Nutzer beendet die Privatverbindung selbst. */
    fun endPrivateByUser() {
        // setPrivateTo(0) stamps privateAt and notifies; clearing pcLastAt afterwards ends the
        // PC_SIDE_MS window immediately.
        setPrivateTo(0)
        pcLastAt = 0
    }

    private var callDb: CallDb? = null
    private var appState: AppState? = null

    @Volatile var holdMode = false
        private set

    fun setHold(on: Boolean) {
        // Repeating the same value does nothing, not even a notification. Switching on keeps an
        // already locked group and only falls back to dmrFixedTg when lockTg is 0; switching off
        // leaves lockTg as it is.
        if (holdMode == on) return
        holdMode = on
        // Beim Einschalten: die gerade gehaltene Gruppe sperren, sonst die feste TG.
        if (on && lockTg == 0) lockTg =
            appState?.dmrFixedTg ?: 0
        onChanged()
    }

    /** Sprechgruppe, die **dieses Gerät** anpeilt (Empfang + unser Sprechen). */
    @Volatile private var lockTg = 0
    var onTxLevel: (Int) -> Unit = {}
    var onRxLevel: (Int) -> Unit = {}
    private var vocoder: PipelineVocoder? = null
    private var voice: DmrVoiceRx? = null
    /** Zählt Sitzungen hoch; ein Vocoder-Thread einer älteren Sitzung übernimmt nichts mehr. */
    @Volatile private var vocoderGen = 0
    private var tx: DmrVoiceTx? = null
    /**
     * The last audio settings are kept here so a DmrVoiceRx built later by start's vocoder thread
     * starts with them.
     */
    private var lastGainDb = 0
    private var lastVolume = 1f
    private var lastAgc = false
    /**
     * Outlives stop, so the next MMDVM start can put the reflector that was linked before into
     * StartRef.
     */
    private var lastLinkedRef = 0
    /**
     * lastTxDst and lastTxGroup describe the last transmission and are read by afterTxOptions once
     * it has ended.
     */
    private var lastTxDst = 0
    private var lastTxGroup = true

    // Nach Ende eines Durchgangs bleibt die Sprechgruppe bis hierhin gesperrt.
    @Volatile private var lockUntil = 0L

    /**
     * Time of the last audible call start or end; 0 disables the hang time in busy.
     */
    @Volatile private var lastAudibleAt = 0L
    /** Der Nutzer hat den laufenden Empfang an einen anderen Modus abgegeben. */
    @Volatile private var yielded = false

    val audible: Boolean
        get() {
            // False before the vocoder thread has installed voice, and for the rest of a call the
            // user yielded.
            if (!receiving || yielded) return false
            val v = voice ?: return false
            return v.allowed
        }

    fun yieldNow() {
        // With nothing being received only the hang time is cleared. Otherwise the call is muted
        // and the DMR hold in RxArbiter is released; yielded stays set until the next new call
        // start resets it.
        if (!receiving) {
            lastAudibleAt = 0L
            return
        }
        yielded = true
        voice?.mutedByMode = true
        lastAudibleAt = 0L
        RxArbiter.release(RxArbiter.Mode.DMR)
        onChanged()
    }

    /** Senden oder hörbarer Empfang, dazu die Nachlaufzeit nach dem letzten hörbaren Ruf. */
    val busy: Boolean
        get() {
            if (transmitting || audible) return true
            // E.g. dmrHangSec 5 and lastAudibleAt 3 s ago gives busy, 6 s ago not busy; without
            // appState 5 s is used.
            val hangMs = (appState?.dmrHangSec ?: 5) * 1000L
            return lastAudibleAt != 0L && System.currentTimeMillis() - lastAudibleAt < hangMs
        }

    var onChanged: () -> Unit = {}
    @Volatile var vocoderInfo: String = "—"
        private set

    /**
     * Passed to the MMDVM client; start appends versionName when the package lookup succeeds,
     * otherwise the plain name stays.
     */
    @Volatile private var swName = "JaYTrX-App"
    /**
     * curSrc and curDst identify the call in progress; a start with the same pair while receiving
     * counts as a continuation.
     */
    @Volatile private var curSrc = 0
    @Volatile private var curDst = 0

    /** Index der Sitzung, deren Ruf gerade abgespielt wird (-1: keine). */
    @Volatile private var curOwner = -1

    @Volatile var userMuted = false
        set(m) {
            field = m
            voice?.mutedByUser = m
        }

    /**
     * One thread, so DmrVoiceTx start and stop run in submission order without blocking the
     * caller; daemon so it never keeps the process alive.
     */
    private val txExec: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "dmr-tx-ctl").apply { isDaemon = true }
    }

    /** Die laufende MMDVM-Sitzung, wenn sie zu den Einstellungen passt. */
    private fun runningMmdvm(state: AppState): MmdvmClient? {
        // Returns the client only if it is the single MMDVM session, the session is wanted, the
        // vocoder settings are unchanged and the connection data match. Any difference makes start
        // rebuild everything.
        val c = clients.singleOrNull() as? MmdvmClient ?: return null
        return if (wanted && state.dmrProto == "MMDVM" && vocoderSet == vocoderSetOf(state) &&
            c.matches(state.dmrHost, state.dmrPort, state.dmrId, state.dmrEssid, state.dmrPassword)
        ) c else null
    }

    /** Vocoder-Einstellungen der laufenden Sitzung ("" = Vocoder fehlt): geändert → neu starten. */
    @Volatile private var vocoderSet = ""
    /**
     * E.g. MD380 off with AMBE server host h on port 2460 gives "false h:2460"; after a vocoder
     * failure vocoderSet is "" and never matches.
     */
    private fun vocoderSetOf(st: AppState) = "${st.dmrVocoderMd380} ${st.dmrAmbeHost}:${st.dmrAmbePort}"

    fun start(ctx: Context, state: AppState) {
        // Fast path: the same MMDVM connection only gets its options pushed; no reconnect, and the
        // vocoder stays open.
        val running = runningMmdvm(state)
        if (running != null) {
            appState = state
            running.updateOptions(
                if (needsOptions(state)) effectiveOptions(state, tgList(state), running.linkedRef) else ""
            )
            return
        }
        // Otherwise everything is torn down first; stop bumps vocoderGen so a vocoder still being
        // built is thrown away.
        stop()
        appState = state
        runCatching {
            swName = "JaYTrX-App " + ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }
        if (callDb == null) callDb = CallDb(ctx.applicationContext)
        // With wanted false, start ends here as a plain stop that still leaves appState and callDb
        // set.
        if (!wanted) return
        if (state.dmrId <= 0 || state.dmrPassword.isBlank() || state.dmrHost.isBlank()) {
            DebugLog.log("DMR: nicht vollständig eingerichtet (ID/Passwort/Master) — aus")
            return
        }
        // LinkedHashSet drops duplicates and keeps order, so a fixed TG that is also listed keeps
        // its listed place; e.g. list 91, 262 with fixed 262 gives [91, 262].
        val tgs = LinkedHashSet<Int>()
        state.dmrTgs.filter { it.number > 0 && !it.pc && !it.skip }.forEach { tgs.add(it.number) }
        if (state.dmrFixedTg > 0) tgs.add(state.dmrFixedTg)
        val list = tgs.toList()
        // MMDVM uses one session with id 0 for every TG. Rewind gets one session per TG, with
        // private calls only on the first, and an empty list still gets one session with TG 0.
        if (state.dmrProto == "MMDVM") {
            val options = if (needsOptions(state)) effectiveOptions(state, list, lastLinkedRef) else ""
            clients.add(newClient(state, 0, true, 0, options))
        } else {
            list.ifEmpty { listOf(0) }.forEachIndexed { i, tg ->
                clients.add(newClient(state, tg, i == 0, i))
            }
        }
        vocoderInfo = "wird aufgebaut …"
        vocoderSet = vocoderSetOf(state)
        // Captured before the thread starts; a stop in between changes vocoderGen, and the thread
        // then closes what it built.
        val myGen = vocoderGen
        Thread {
            try {
                // Built off the caller's thread while the clients start below; audio arriving
                // before voice is installed is dropped by voice?.onAudio.
                val v: PipelineVocoder = if (state.dmrVocoderMd380) {
                    Md380FwVocoder(ctx)
                } else {
                    AmbeServerVocoder(state.dmrAmbeHost, state.dmrAmbePort)
                }
                v.open()
                v.rate = AmbeRate.AMBE2450_FEC
                val rx = DmrVoiceRx(v)
                rx.setGainDb(lastGainDb)
                rx.setVolume(lastVolume)
                rx.agc.enabled = lastAgc
                rx.mutedByUser = userMuted
                rx.mutedByMode = rxMuted || callMuted
                rx.onLevel = { onRxLevel(it) }
                rx.start()
                // Under the same lock as stop: either v and rx are installed before the generation
                // changes and stop closes them, or this thread sees the new generation and closes
                // them itself.
                val current = synchronized(DmrSession) {
                    (vocoderGen == myGen).also { if (it) { vocoder = v; voice = rx } }
                }
                if (!current) {
                    runCatching { rx.stop() }
                    runCatching { v.close() }
                    return@Thread
                }
                vocoderInfo = v.name
                DebugLog.log("DMR-Vocoder: ${v.name}")
            } catch (e: Throwable) {
                // On any failure vocoder stays null, so canTransmit is false and received audio is
                // dropped; the cleared vocoderSet keeps the next start off the fast path.
                val msg = e.message ?: e.javaClass.simpleName
                vocoderInfo = "fehlt ($msg)"
                vocoderSet = ""
                DebugLog.log("DMR: kein Vocoder ($msg) — Empfang bleibt stumm")
            }
            onChanged()
        }.apply {
            isDaemon = true
            name = "dmr-vocoder"
        }.start()
        clients.forEach { it.start() }
        DebugLog.log("DMR: ${clients.size} Sitzung(en) zu ${state.dmrHost}:${state.dmrPort} (ID ${state.dmrId})")
    }

    fun stop() {
        val mm = clients.singleOrNull() as? MmdvmClient
        // Saves the linked reflector before the client goes, for the StartRef of the next MMDVM
        // start.
        if (mm != null && mm.linkedRef > 0) lastLinkedRef = mm.linkedRef
        for (c in clients) runCatching { c.stop() }
        clients.clear()
        // Stopping on txExec keeps the order behind a DmrVoiceTx start that may still be queued.
        tx?.let { t -> txExec.execute { runCatching { t.stop() } } }
        tx = null
        transmitting = false
        synchronized(DmrSession) {
            vocoderGen++
            runCatching { voice?.stop() }
            voice = null
            runCatching { vocoder?.close() }
            vocoder = null
        }
        RxArbiter.clearHold()
        onlineIds.clear()
        online = false
        linkInfo = ""; vocoderInfo = "—"
        receiving = false
        talker = ""
        talkerTg = 0
        curOwner = -1
        pcActive = false
    }

    /** MMDVM-Hotspot: DMR-ID mit angehängter ESSID. */
    private fun hotspotId(st: AppState): Int {
        if (st.dmrProto == "MMDVM") {
            val essid = st.dmrEssid.trim().toIntOrNull()
            if (essid != null) return st.dmrId * 100 + essid
        }
        return st.dmrId
    }

    /** DMR+/FreeDMR-Master erwarten einen Options-String (StartRef, TS-Belegung). */
    private fun needsOptions(state: AppState): Boolean {
        // True when the net name starts with either prefix, when the host contains either name, or
        // when the port is 55555.
        val net = state.dmrNet.uppercase(Locale.ROOT)
        val host = state.dmrHost.lowercase(Locale.ROOT)
        return net.startsWith("DMR+") || net.startsWith("FREEDMR") ||
            "ipsc2" in host || "freedmr" in host || state.dmrPort == 55555
    }

    private fun tgList(state: AppState): List<Int> {
        // Unlike the list in start, this one puts the fixed TG first; it feeds effectiveOptions.
        val set = LinkedHashSet<Int>()
        if (state.dmrFixedTg > 0) set.add(state.dmrFixedTg)
        state.dmrTgs.filter { it.number > 0 && !it.pc && !it.skip }.forEach { set.add(it.number) }
        return set.toList()
    }

    fun slotFor(tg: Int): Int {
        // Order of precedence: a ts of 1 or 2 on a non-PC entry; slot 2 without appState; the
        // clamped dmrSlot for masters without options; otherwise the listed ranges give 2 and
        // everything else 1, e.g. TG 9 gives 2 and TG 91 gives 1.
        val st = appState ?: return 2
        val entry = st.dmrTgs.firstOrNull { it.number == tg && !it.pc }
        if (entry != null) {
            entry.ts.takeIf { it in 1..2 }?.let { return it }
        }
        if (!needsOptions(st)) return st.dmrSlot.coerceIn(1, 2)
        return if (tg == 9 || tg in 2620..2629 || tg in 26200..26299 || tg in 4000..4999 || tg in 8000..8999) 2 else 1
    }

    private fun effectiveOptions(state: AppState, tgs: List<Int>, linkedRef: Int): String {
        // With user options, only StartRef and RelinkTime are replaced or put first. E.g.
        // "TS1_1=91", linkedRef 4012, relink 15 gives "RelinkTime=15;StartRef=4012;TS1_1=91;".
        // With ref 0 an existing StartRef key stays as it is.
        if (state.dmrOptions.isBlank()) return buildOptions(state, tgs, linkedRef)
        val ref = when {
            state.dmrStartRef in 4001..4999 -> state.dmrStartRef
            linkedRef in 4001..4999 -> linkedRef
            else -> 0
        }
        val parts = state.dmrOptions.split(';').map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        // Schlüssel ersetzen oder vorne einfügen.
        fun put(key: String, value: String) {
            // Keys match case-insensitively on the text before '='; a part without '=' is compared
            // as a whole.
            val i = parts.indexOfFirst { it.substringBefore('=').equals(key, ignoreCase = true) }
            if (i >= 0) parts[i] = "$key=$value" else parts.add(0, "$key=$value")
        }
        if (ref > 0) put("StartRef", ref.toString())
        put("RelinkTime", state.dmrRelinkMin.coerceIn(1, 999).toString())
        return parts.joinToString(";") + ";"
    }

    private fun buildOptions(state: AppState, tgs: List<Int>, linkedRef: Int = 0): String {
        // Unlike effectiveOptions, StartRef falls back to 4000 when neither reference lies in
        // 4001..4999.
        val ref = when {
            state.dmrStartRef in 4001..4999 -> state.dmrStartRef
            linkedRef in 4001..4999 -> linkedRef
            else -> 4000
        }
        val sb = StringBuilder("StartRef=$ref;RelinkTime=${state.dmrRelinkMin.coerceIn(1, 999)};UserLink=1;")
        // At most nine TGs per slot, further ones are dropped and empty places filled with 0; e.g.
        // [91, 9] gives TS1_1=91, TS2_1=9 and zeros elsewhere.
        val ts1 = tgs.filter { slotFor(it) == 1 }.take(9)
        val ts2 = tgs.filter { slotFor(it) == 2 }.take(9)
        for (i in 1..9) sb.append("TS1_$i=${ts1.getOrNull(i - 1) ?: 0};")
        for (i in 1..9) sb.append("TS2_$i=${ts2.getOrNull(i - 1) ?: 0};")
        return sb.toString()
    }

    private fun newClient(state: AppState, tg: Int, withPrivate: Boolean, id: Int, options: String = ""): DmrLink {
        // linkInfo takes the text of whichever session reported last; onChanged fires only when
        // the combined online flag flips.
        val onState: (DmrLink.State, String) -> Unit = { st, info ->
            val on = st == DmrLink.State.ONLINE
            linkInfo = info
            if (on) onlineIds.add(id) else onlineIds.remove(id)
            val anyOn = onlineIds.isNotEmpty()
            if (anyOn != online) {
                online = anyOn
                onChanged()
            }
            DebugLog.log("DMR[$tg] $st ($info)")
        }
        val onCallStart: (Int, Int, Boolean, String) -> Unit = { src, dst, group, srcCall ->
            if (wantsCall(dst, group)) {
                // A private call always takes ownership; a group call takes it when no session
                // owns a call or no private call is active.
                if (!group || curOwner < 0 || !pcActive) curOwner = id
                if (!group) pcActive = true
                // E.g. already receiving from src 100 to TG 262 and another start for the same
                // pair: a continuation, so talkerSince, beginCall and the private-call setup do
                // not repeat.
                val newCall = !(receiving && src == curSrc && dst == curDst)
                if (newCall) {
                    curSrc = src
                    curDst = dst
                    talkerSince = System.currentTimeMillis()
                    yielded = false
                    if (!transmitting) voice?.mutedByTx = false
                    runCatching { voice?.beginCall(!group) }
                    if (!group) touchPrivate()
                }
                receiving = true
                // The hang time is refreshed only while voice allows output, so inaudible calls do
                // not make the session busy.
                if (voice?.allowed == true) lastAudibleAt = System.currentTimeMillis()
                talkerTg = if (group) dst else 0
                talkerPrivate = !group
                if (!group && newCall) {
                    // The caller becomes the partner, so the next PTT answers the caller directly.
                    privateTo = src
                    privateAt = System.currentTimeMillis()
                    pcLastAt = privateAt
                }
                if (src > 0) {
                    // Nachgeladene Einträge nur zeigen, wenn derselbe Sprecher noch läuft.
                    val e = callDb?.lookup(src) { got ->
                        if (receiving && curSrc == src) {
                            showEntry(got, srcCall)
                            onHeard(talker, talkerTg)
                            onChanged()
                        }
                    }
                    // Without a cached entry the stream callsign, or the raw ID, is shown until
                    // the lookup callback fills the entry in.
                    if (e != null) {
                        showEntry(e, srcCall)
                        onHeard(talker, talkerTg)
                    } else {
                        talker = srcCall.ifBlank { src.toString() }
                        talkerName = ""
                        talkerLoc = "DMR-ID $src"
                    }
                } else {
                    talker = srcCall
                    talkerName = ""
                    talkerLoc = ""
                }
                DebugLog.log("DMR RX-Start: ID $src → ${if (group) "TG $dst" else "EINZELRUF"}, Rufzeichen '$srcCall'")
                if (!group && newCall) onPrivateCall(talker.ifBlank { src.toString() })
                onChanged()
            }
        }
        val onAudio: (ByteArray) -> Unit = { p ->
            if (curOwner == id) voice?.onAudio(p)
        }
        val onCallEnd: (Int, Int) -> Unit = { _, dst ->
            if (curOwner == id) {
                curOwner = -1
                if (dst == state.dmrId) pcActive = false
                touchPrivate()
                // Last-heard data and the hang time change only for audible calls; onRxEnd is held
                // back while transmitting.
                if (voice?.allowed == true) {
                    lastAudibleAt = System.currentTimeMillis()
                    lastTalker = talker
                    lastTalkerName = talkerName
                    lastTalkerLoc = talkerLoc
                    lastTalkerTg = talkerTg
                    lastTalkerAt = lastAudibleAt
                    if (!transmitting) onRxEnd()
                }
                voice?.let { DebugLog.log("DMR RX: ${it.endCall()}") }
                receiving = false
                talker = ""
                talkerName = ""
                talkerLoc = ""
                talkerTg = 0
                talkerPrivate = false
                curSrc = 0
                curDst = 0
                // Keeps the group locked for the hang time, 5 s without appState, so a reply on
                // another TG is not taken at once.
                lockUntil = System.currentTimeMillis() + (appState?.dmrHangSec ?: 5) * 1000L
                onChanged()
            }
        }
        val log: (String) -> Unit = { DebugLog.log("DMR: $it") }
        val link: DmrLink = if (state.dmrProto == "MMDVM") {
            MmdvmClient(
                state.dmrHost, state.dmrPort, state.dmrId, state.dmrEssid, state.dmrPassword,
                state.stationCall, options, state.dmrSlot.coerceIn(1, 2),
                { t: Int, group: Boolean -> if (group) slotFor(t) else state.dmrSlot.coerceIn(1, 2) },
                state.posLat, state.posLon, state.stationLocation, swName,
                onState, onCallStart, onAudio, onCallEnd, log
            )
        } else {
            RewindClient(
                state.dmrHost, state.dmrPort, state.dmrId, state.dmrPassword, tg, withPrivate,
                onState, onCallStart, onAudio, onCallEnd, log
            )
        }
        // Lets the link query wantsCall; note that wantsCall can change lockTg and pcActive.
        link.wants = { dst: Int, group: Boolean -> wantsCall(dst, group) }
        return link
    }

    private fun showEntry(entry: CallDb.Entry, srcCall: String) {
        // Callsign preference: from the stream, then from the database, then curSrc as a number.
        talker = srcCall.ifBlank { entry.call }.ifBlank { curSrc.toString() }
        talkerName = entry.name
        talkerLoc = locWithDistance(entry)
    }

    private fun locWithDistance(entry: CallDb.Entry): String {
        val loc = entry.locLine
        val st = appState
        // Distance only when the entry has a position and our own position is not 0,0; e.g.
        // locLine "Town" at 12.7 km gives "Town · ~12 km".
        if (entry.hasPos && st != null && (st.posLat != 0.0 || st.posLon != 0.0)) {
            val km = Geo.haversine(st.posLat, st.posLon, entry.lat, entry.lon).toInt()
            return if (loc.isBlank()) "~$km km" else "$loc · ~$km km"
        }
        return loc
    }

    /**
     * Combined with callMuted into mutedByMode; either flag mutes reception.
     */
    @Volatile private var rxMuted = false
    fun setRxMuted(m: Boolean) {
        rxMuted = m
        voice?.mutedByMode = m || callMuted
    }

    /** Telefonanruf: Empfang stumm, laufendes Senden beenden und kein neues (wie auf der FM-Seite). */
    @Volatile var callMuted = false
        set(m) { field = m; voice?.mutedByMode = rxMuted || m; if (m) txUp() }

    private fun wantsCall(dst: Int, group: Boolean): Boolean {
        // Order of checks: no appState or FM mode refuses all; private calls only to our ID or
        // hotspot ID; then the private partner, pcActive, hold mode and finally the lock with its
        // hang time.
        val st = appState ?: return false
        if (st.radioMode == RadioMode.FM) return false
        if (!group) return dst == st.dmrId || dst == hotspotId(st)
        if (privateTo > 0) return false
        // A leftover pcActive with nothing being received is cleared here, so group calls can come
        // in again.
        if (pcActive && !receiving) pcActive = false
        if (pcActive) return false
        if (holdMode) {
            // In hold mode with no lock and no fixed TG, the first group heard becomes the lock.
            val lock = if (lockTg != 0) lockTg else st.dmrFixedTg
            if (lock != 0) return dst == lock
            lockTg = dst
            return true
        }
        val now = System.currentTimeMillis()
        // E.g. lockTg 262 and lockUntil in the future: TG 91 is refused; once the time has passed
        // TG 91 is taken and becomes lockTg.
        if (lockTg != 0 && (receiving || transmitting || now < lockUntil) && dst != lockTg) return false
        lockTg = dst
        return true
    }

    val canTransmit: Boolean
        get() = online && vocoder != null && clients.isNotEmpty()

    fun txDown(
        micGainDb: Int,
        noiseGate: Int,
        agcOn: Boolean,
        micSource: Int,
        trebleDb: Int = 0,
        muteStartMs: Int = 0,
        toneFreqs: FloatArray = FloatArray(0),
    ) {
        // A second PTT while transmitting is ignored, as is PTT without an online session and a
        // vocoder.
        if (transmitting || !canTransmit) return
        if (callMuted) { DebugLog.log("DMR TX blockiert: Telefonanruf aktiv"); return }
        val v = vocoder ?: return
        val group = privateTo <= 0
        val dst = if (group) txTg else privateTo
        lastTxDst = dst
        lastTxGroup = group
        if (dst <= 0) {
            DebugLog.log("DMR TX: keine Sprechgruppe gewählt")
            return
        }
        // Prefers the session that carries dst, otherwise the first one, which for MMDVM is the
        // only one.
        val link = clients.firstOrNull { it.tg == dst } ?: clients.firstOrNull() ?: return
        // Muting reception while sending keeps incoming audio out until txUp unmutes it.
        voice?.mutedByTx = true
        transmitting = true
        // Locks our own group so replies on it get past wantsCall.
        if (group && dst > 0) lockTg = dst
        if (!group) touchPrivate()
        val level = DmrTxLevel(micGainDb, noiseGate, agcOn, trebleDb, toneFreqs).apply {
            // The microphone stays muted for muteStartMs after the start; 0 means no delay.
            muteUntil = System.currentTimeMillis() + muteStartMs
        }
        val t = DmrVoiceTx(link, v, dst, group, level, micSource).apply {
            onLevel = { onTxLevel(it) }
        }
        tx = t
        DebugLog.log(
            "DMR TX → ${if (group) "TG " else "PC "}$dst · Mic ${micGainDb}dB · Gate $noiseGate · AGC " +
                "${if (agcOn) "an" else "aus"} · Quelle $micSource · Höhen +${trebleDb}dB"
        )
        txExec.execute {
            runCatching { t.start() }.exceptionOrNull()?.let { DebugLog.log("DMR TX-Start: ${it.message}") }
        }
        onChanged()
    }

    /** Nach einem Einzelruf an einen DMR+-Reflektor: verlinkten Reflektor übernehmen, TG 9 setzen. */
    private fun afterTxOptions() {
        // Runs on txExec after the transmission has stopped. A partner in 4000..4999 is always
        // cleared. Only after a private call to 4000..4999, with the master taking options and
        // reporting a linked reflector, is that reflector saved as StartRef and TG 9 made the
        // fixed, locked group.
        val st = appState ?: return
        val mm = clients.singleOrNull() as? MmdvmClient ?: return
        val refCall = !lastTxGroup && lastTxDst in 4000..4999
        lastTxDst = 0
        if (privateTo in 4000..4999) {
            privateTo = 0
            privateAt = 0L
        }
        if (!refCall) return
        if (mm.linkedRef > 0 && needsOptions(st)) {
            // A linked reference outside 4001..4999 is stored as 0.
            val ref = if (mm.linkedRef in 4001..4999) mm.linkedRef else 0
            if (st.dmrStartRef != ref) {
                st.dmrStartRef = ref
                st.save()
            }
            if (refCall && ref > 0 && st.dmrFixedTg != 9) {
                st.dmrFixedTg = 9
                st.save()
                lockTg = 9
                // The lock lasts at least 5 s, even with a shorter dmrHangSec.
                lockUntil = System.currentTimeMillis() + st.dmrHangSec.coerceAtLeast(5) * 1000L
                DebugLog.log("DMR+: Reflektor $ref geschaltet → Sprechgruppe 9")
            }
            mm.updateOptions(effectiveOptions(st, tgList(st), mm.linkedRef))
        }
    }

    fun txUp() {
        // Does nothing without a running DmrVoiceTx.
        val t = tx ?: return
        tx = null
        transmitting = false
        if (lockTg != 0) {
            // Without appState the hang time here is 25 s.
            lockUntil = System.currentTimeMillis() + (appState?.dmrHangSec ?: 25) * 1000L
        }
        touchPrivate()
        txExec.execute {
            runCatching { t.stop() }.exceptionOrNull()?.let { DebugLog.log("DMR TX-Ende: ${it.message}") }
            // Reception is unmuted only after the transmitter has stopped, and then afterTxOptions
            // runs; the second onChanged reports that result.
            voice?.mutedByTx = false
            runCatching { afterTxOptions() }
            onChanged()
        }
        onChanged()
    }

    fun applyAudio(gainDb: Int, volume: Float, agcOn: Boolean) {
        // Stored even while voice is null, so a DmrVoiceRx built later starts with these values.
        lastGainDb = gainDb
        lastVolume = volume
        lastAgc = agcOn
        voice?.let {
            it.setGainDb(gainDb)
            it.setVolume(volume)
            it.agc.enabled = agcOn
        }
        DebugLog.log("DMR-Audio: $gainDb dB, Lautstärke $volume, Regelung ${if (agcOn) "an" else "aus"}")
    }

    fun setPrivateTo(id: Int) {
        // Zero or negative means group mode; choosing a partner drops the call being received.
        privateTo = if (id <= 0) 0 else id
        privateAt = System.currentTimeMillis()
        if (privateTo > 0) pcLastAt = privateAt
        if (privateTo > 0) dropCurrentCall()
        onChanged()
    }

    fun isSubscribed(tg: Int): Boolean =
        tg > 0 && clients.any { it.carriesAll || it.tg == tg }

    /** true: die TG wird von keiner Sitzung getragen (neu verbinden nötig). */
    fun chooseTg(tg: Int): Boolean {
        // A positive TG is locked for the hang time, 25 s without appState; 0 removes the lock at
        // once.
        if (tg > 0) {
            lockTg = tg
            lockUntil = System.currentTimeMillis() + (appState?.dmrHangSec ?: 25) * 1000L
        } else {
            lockTg = 0
            lockUntil = 0L
        }
        dropCurrentCall()
        for (c in clients) {
            // Sessions that carry the TG are rechecked, the others silenced.
            if (c.carriesAll || c.tg == tg) c.recheck() else c.silence()
        }
        onChanged()
        val mm = clients.singleOrNull() as? MmdvmClient
        // One MMDVM session carries every TG, so no reconnect is needed: options are pushed and
        // kerchunk runs on its own thread.
        if (mm != null) {
            val st = appState
            if (st != null && tg > 0) {
                if (needsOptions(st)) mm.updateOptions(effectiveOptions(st, tgList(st), mm.linkedRef))
                Thread { mm.kerchunk(tg) }.apply { isDaemon = true }.start()
            }
            return false
        }
        // For Rewind, true means no session carries the TG and start must run again.
        return tg > 0 && !isSubscribed(tg)
    }

    fun recheckRunning() {
        // Only while idle and wanted, and only sessions that report a call are rechecked.
        if (!receiving && !transmitting && wanted) {
            for (c in clients) if (c.hasCall) c.recheck()
        }
    }

    private fun dropCurrentCall() {
        // The rest of the dropped call stays muted through mutedByTx until a new call start resets
        // it; notifying is left to the caller.
        if (!receiving) return
        curOwner = -1
        pcActive = false
        voice?.mutedByTx = true
        receiving = false
        talker = ""
        talkerName = ""
        talkerLoc = ""
        talkerTg = 0
        talkerPrivate = false
        curSrc = 0
        curDst = 0
        RxArbiter.release(RxArbiter.Mode.DMR)
    }

    fun sendSms(dst: Int, text: String, done: (Boolean, String) -> Unit) {
        // SMS needs an online Rewind session; otherwise the failure is recorded and done runs at
        // once on the caller's thread.
        val rw = clients.filterIsInstance<RewindClient>().firstOrNull { it.state == DmrLink.State.ONLINE }
        if (rw == null) {
            val why = if (clients.any { it is MmdvmClient }) "über DMR+/MMDVM noch nicht möglich" else "DMR nicht verbunden"
            DmrSms.noteSent(dst, text, false)
            done(false, why)
            return
        }
        // Sending runs on its own thread, and done is called from that thread.
        Thread {
            val ok = try {
                rw.sendText(dst, text)
            } catch (e: Exception) {
                false
            }
            DmrSms.noteSent(dst, text, ok)
            done(ok, if (ok) "an ${callOf(dst)} abgeschickt" else "nicht gesendet")
        }.apply { isDaemon = true }.start()
    }

    fun callDb(ctx: Context): CallDb =
        callDb ?: CallDb(ctx.applicationContext).also { callDb = it }

    fun privateToCall(): String = if (privateTo <= 0) "" else callOf(privateTo)

    fun callOf(id: Int): String {
        if (id <= 0) return ""
        // Returns the ID as text until the lookup answers; the later answer only triggers
        // onChanged.
        val e = callDb?.lookup(id) { onChanged() }
        return e?.call?.takeIf { it.isNotBlank() } ?: id.toString()
    }

    val heldTg: Int
        get() = if (lockTg != 0 && (holdMode || receiving || transmitting || System.currentTimeMillis() < lockUntil)) lockTg else 0

    val txTg: Int
        get() {
            val st = appState ?: return 0
            // Order: fixed TG, then held TG, then the first dmrTgs entry; e.g. fixed 0 and held
            // 262 gives 262.
            return when {
                st.dmrFixedTg > 0 -> st.dmrFixedTg
                heldTg > 0 -> heldTg
                else -> st.dmrTgs.firstOrNull()?.number ?: 0
            }
        }

    fun tgName(tg: Int): String {
        // A non-blank name from the user's TG list comes before the built-in names.
        appState?.dmrTgs?.firstOrNull { it.number == tg }?.name?.takeIf { it.isNotBlank() }?.let { return it }
        return when (tg) {
            91 -> "World"
            92 -> "Europa"
            262 -> "Deutschland"
            4000 -> "Abmelden"
            9990 -> "Papagei"
            in 2621..2626 -> "Region ${tg - 2620}"
            else -> ""
        }
    }
}
