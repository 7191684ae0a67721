package de.telsalix.jaytrxpoc

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import de.telsalix.jaytrxpoc.data.AppState
import de.telsalix.jaytrxpoc.data.AprsMessages
import de.telsalix.jaytrxpoc.data.AprsStore
import de.telsalix.jaytrxpoc.hw.GpsProvider
import de.telsalix.jaytrxpoc.net.Aprs
import de.telsalix.jaytrxpoc.net.AprsIsClient
import de.telsalix.jaytrxpoc.net.AprsParser

import java.util.Locale
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * APRS-IS-Sitzung:
 *   - Positions-Bake per Timer bzw. Smart-Beaconing (inkl. Kurven-Bake)
 *   - TX-Bake beim TX-Beginn (mit Mindestabstand)
 *   - TG-Bake nach TG-Wechsel (mit Settle-Zeit)
 *   - RX-Empfang: Positionen in AprsStore, gefiltert per Umkreis (r/lat/lon/radius)
 *   - APRS-Nachrichten mit ack und Wiederholung
 */
object AprsSession {
    private var appState: AppState? = null
    private var gps: GpsProvider? = null
    private var client: AprsIsClient? = null
    internal var handler: Handler? = null
    private var thread: HandlerThread? = null

    private var lastBeaconAt = 0L
    private var lastBearing = 0.0
    private var lastBeaconLat = 0.0
    private var lastBeaconLon = 0.0
    private var lastBeaconSpeed = 0.0
    // Stand-Anker: EIN Punkt. ENTER = langsamer als die Smart-Beaconing-
    // Langsam-Schwelle für mind. 90 s, EXIT = Abstand zum Anker > Radius.
    private var slowSince = 0L
    private var anchorLat = 0.0
    private var anchorLon = 0.0
    private var anchorValid = false
    @Volatile private var myCalls: Set<String> = emptySet()
    private var msgSeq = 0
    // TG-Settle: 15 s nach dem TG-Wechsel eine Bake, falls der TG sich
    // seit der letzten Bake geändert hat (nicht öfter als alle 20 s).
    @Volatile private var tgSettleAt = 0L
    private val MSG_MAX_RETRY = 6
    private val MSG_RETRY_MS = 12_000L
    private val ANCHOR_ARM_MS = 90_000L           // so lange "steht" -> Anker setzen

    private val APRS_SERVERS = listOf("aprs2.thueringen.link", "rotate.aprs2.net", "euro.aprs2.net")

    fun start(ctx: Context) {
        val st = AppState.get(ctx).also { appState = it }
        // A repeated start only restarts GPS. Applying and ticking again would start a second tick
        // loop.
        val firstStart = thread == null
        if (firstStart) {
            thread = HandlerThread("aprs-beacon").also { it.start() }
            handler = Handler(thread!!.looper)
        }
        if (gps == null) {
            gps = GpsProvider(ctx.applicationContext, st) { onPositionFix(st) }
        }
        gps?.start()
        if (firstStart) {
            applyAprs()
            scheduleTick()
        }
    }

    /** Stoppt GPS, APRS-IS-Client und den Beacon-Thread. */
    fun stop() {
        gps?.stop()
        client?.close()
        client = null
        handler?.removeCallbacksAndMessages(null)
        thread?.quitSafely()
        thread = null
        handler = null
    }

    fun refreshGps() = gps?.refresh()
    fun connStatus(): String {
        val st = appState
        if (st == null || !st.aprsEnabled) return "APRS aus"
        val cl = client ?: return "nicht verbunden"
        return when {
            !cl.isConnected -> "verbindet …"
            cl.verified -> "✓ ${cl.currentHost()}"
            else -> "⚠ ${cl.currentHost()} (nicht verifiziert)"
        }
    }
    /** Senden nur mit verbundenem, VERIFIZIERTEM Server. */
    fun canSend() = client?.let { it.isConnected && it.verified } == true
    /** APRS-Status: 2 (verbunden+verifiziert), 1 (verbunden, nicht
     *  verifiziert), 0 (nicht verbunden), -1 (APRS aus). */
    fun connLevel(): Int {
        val st = appState
        if (st == null || !st.aprsEnabled) return -1      // aus
        val cl = client ?: return 0
        return if (cl.isConnected) (if (cl.verified) 2 else 1) else 0
    }

    /** Fertige APRS-Zeile (z. B. vom SvxCube-Gateway) ans APRS-IS weiterreichen. */
    fun sendGated(line: String): Boolean = canSend() && client?.sendLine(line) == true

    /** QRT-Status senden, damit Empfänger wissen: Station ist weg. */
    fun sendQrt() {
        val st = appState ?: return
        val cl = client ?: return
        if (!st.aprsEnabled) return
        cl.sendBeacon(Aprs.statusBody("QRT · JaYTrX-App, 73"))
    }

    fun applyAprs() {
        // Resetting lastBeaconAt makes the next tick or connect send a beacon at once.
        client?.close(); client = null
        lastBeaconAt = 0L
        val st = appState ?: run {
            Log.w("jaytrxPoc", "applyAprs: appState null (Session nicht gestartet)")
            return
        }
        if (!st.aprsEnabled) {
            return
        }
        // Dienst war evtl. zuvor AUS (Thread beendet) -> neu aufbauen, sonst
        // würde der frische Client NIE einen Beacon absenden (nur Verbindung).
        if (thread == null || handler == null) {
            thread = HandlerThread("aprs-beacon").also { it.start() }
            handler = Handler(thread!!.looper)
            // The tick is scheduled only together with a new thread; each extra call would add
            // another 10 s loop.
            scheduleTick()
            DebugLog.log("APRS: Session-Thread neu gestartet (war aus)")
        }
        val base = (st.active?.call ?: "").substringBefore('-').uppercase().trim()
        // Without a callsign no client is built, so nothing is sent or received, and myCalls keeps
        // its previous value.
        if (base.isBlank()) return
        val full = if (st.aprsSsid > 0) "$base-${st.aprsSsid}" else base
        // Both forms, because incoming messages may address the base call or the call with SSID.
        myCalls = setOf(base.uppercase(), full.uppercase())
        client = AprsIsClient(
            APRS_SERVERS,
            14580,
            // Login mit Call inkl. SSID; der Passcode wird aus dem
            // Basiscall (ohne -SSID) berechnet.
            full, AprsIsClient.passcode(base),
        ) { Log.i("jaytrxPoc", it) }.also {
            it.onPacket = { line -> handleRx(line) }
            it.onConnected = {
                // (wieder) verbunden: Queue spülen & Beacon nachholen
                handler?.post { onAprsConnected() }
            }
        }
        // nach dem Verbinden einmal sofort baken (vor dem Start gesetzt: ein schneller Login findet es schon)
        beaconPending = true
        client?.start()
        updateRxFilter(st)
    }
    @Volatile private var beaconPending = false
    @Volatile private var lastBeaconTg: Int = Int.MIN_VALUE   // für TG-Diskontinuität

    /** Nach jedem Verbinden/Neu-Verbinden: vorgemerkte Bake senden und
     *  unquittierte APRS-Nachrichten erneut abschicken — ohne Knopfdruck. */
    internal fun onAprsConnected() {
        val st = appState ?: return
        val cl = client ?: return
        if (beaconPending && st.aprsEnabled) {
            beaconPending = false
            send(System.currentTimeMillis(), cl, st)
        }
        // unquittierte APRS-Nachrichten der letzten 3 min erneut senden
        val cutoff = System.currentTimeMillis() - 180_000L
        // Entries without a msgNo are skipped.
        AprsMessages.unackedOutgoing(cutoff).forEach { m ->
            m.msgNo?.let { cl.sendMessage(m.peer, m.text, it) }
        }
    }

    /** Sofort-Beacon, wenn APRS aktiv. Verbunden -> direkt senden; Client
     *  vorhanden, aber nicht verbunden -> vormerken; kein Client -> bauen. */
    fun beaconNow() {
        val st = appState ?: return
        if (!st.aprsEnabled) return
        handler?.post {
            val cl = client
            if (cl != null && cl.isConnected) {
                send(System.currentTimeMillis(), cl, st)
            } else if (cl != null) {
                beaconPending = true          // sobald verbunden
            } else {
                // Runs on the session thread; applyAprs sets beaconPending back to true.
                beaconPending = true; applyAprs()    // kein Client -> bauen
            }
        }
    }

    /** Manuelle Positions-Übernahme: Position + RX-Filter nachziehen
     *  (passiert sonst nur bei GPS-Fix); mit aktivem APRS sofort baken. */
    fun manualPositionSet() {
        val st = appState ?: return
        handler?.post {
            onPositionFix(st)
            // beaconNow posts again, so the beacon runs after this position update.
            if (st.aprsEnabled) beaconNow()
        }
    }

    private fun updateRxFilter(st: AppState) {
        val cl = client ?: return
        cl.filter = if (st.aprsRxEnabled) rxFilter(st) else null
    }

    /** RX-Filter: radialer r/-Umkreis um die eigene Position (1–500 km). */
    private fun rxFilter(st: AppState): String? {
        // 0/0 counts as "no position"; then no filter is set.
        if (st.posLat == 0.0 && st.posLon == 0.0) return null
        // Locale.US keeps a decimal point; a comma would break the filter string.
        val lat = "%.2f".format(Locale.US, st.posLat)
        val lon = "%.2f".format(Locale.US, st.posLon)
        // Radius is clamped to 1–500 km, e.g. 0 becomes 1 and 900 becomes 500.
        return "r/$lat/$lon/${st.aprsRadiusKm.coerceIn(1, 500)}"
    }

    internal fun handleRx(line: String) {
        val st = appState ?: return
        if (!st.aprsRxEnabled) return
        when (val p = AprsParser.parse(line)) {
            is AprsParser.Packet.Position ->
                AprsStore.putPosition(p.call, p.lat, p.lon, p.symTable, p.symCode,
                    p.comment, System.currentTimeMillis(), line)
            // Nachricht an mich (mein Call mit oder ohne -SSID)
            is AprsParser.Packet.Message -> {
                // Returns from handleRx, so messages to other calls are dropped.
                if (p.to.uppercase() !in myCalls) return
                val now = System.currentTimeMillis()
                when {
                    // ack auf eigene Nachricht: als quittiert markieren
                    p.isAck && p.msgNo != null -> AprsMessages.markAcked(p.from, p.msgNo)
                    // rej: ignorieren
                    p.isReject -> {}
                    else -> {
                        AprsMessages.addIncoming(p.from, p.text, p.msgNo, now)
                        // Nachricht mit msgNo quittieren
                        p.msgNo?.let { client?.sendAck(p.from, it) }
                    }
                }
            }
            else -> {}
        }
    }

    /** Beim TG-Wechsel: merkt den Zeitpunkt, damit der Tick ~15 s später
     *  den „Settle“-Beacon schickt. */
    fun tgChanged() {
        val st = appState ?: return
        if (!st.aprsEnabled || !st.aprsTgInComment) return
        tgSettleAt = System.currentTimeMillis() + TG_SETTLE_MS
    }

    private val TG_SETTLE_MS = 15_000L
    private val TG_MIN_GAP = 20_000L            // Mindestabstand zum letzten Beacon
    private val TX_MIN_GAP = 10_000L            // Mindestabstand für die TX-Bake
    /** Eigene APRS-Nachricht an ein Call. Gibt die msgNo zurück. */
    fun sendAprsMessage(to: String, text: String): String {
        // Without a client nothing is stored, and the empty string is returned.
        client ?: return ""
        val dest = to.trim().uppercase()
        if (dest.isEmpty() || text.isBlank()) return ""
        // Cycles 1..999: 0 → 1, 999 → 1.
        msgSeq = msgSeq % 999 + 1
        val no = msgSeq.toString()
        AprsMessages.addOutgoing(dest, text, no, System.currentTimeMillis())
        // sofortige Zustellung; dann bis zum ack alle 12 s erneut
        // (höchstens 6 Wiederholungen)
        handler?.post { client?.sendMessage(dest, text, no) }
        // Retries follow at 12, 24 … 72 s after sending, at most 6, unless an ack arrives first.
        scheduleMsgRetry(dest, text, no, 1)
        return no
    }
    private fun scheduleMsgRetry(to: String, text: String, no: String, attempt: Int) {
        if (attempt > MSG_MAX_RETRY) return
        handler?.postDelayed({
            // Stops only when the own outgoing entry with this msgNo is marked acked.
            if (AprsMessages.threadOf(to).any { !it.incoming && it.msgNo == no && it.acked })
                return@postDelayed    // quittiert -> Stopp
            client?.sendMessage(to, text, no)
            scheduleMsgRetry(to, text, no, attempt + 1)
        }, MSG_RETRY_MS)
    }
    /** Beim TX-Beginn: Bake senden, sofern die letzte mind. 10 s her ist. */
    fun txStarted() {
        val st = appState ?: return
        val cl = client ?: return
        if (!st.aprsEnabled) return
        val now = System.currentTimeMillis()
        // lastBeaconAt == 0 means no beacon yet; that case always sends.
        if (lastBeaconAt != 0L && now - lastBeaconAt < TX_MIN_GAP) return
        send(now, cl, st)
        // The beacon just sent already carries the current TG, so a pending settle is cleared.
        tgSettleAt = 0L                  // Settle erledigt (kein doppelter Beacon)
    }

    /** GPS-Fix: Position der Node melden, RX-Filter nachziehen, UI informieren. */
    internal fun onPositionFix(st: AppState) {
        RadioSession.controller?.updateNodePosition(
            fmt(st.posLat), fmt(st.posLon), st.posLocator)
        updateRxFilter(st)
        // UI über die neue Position informieren
        st.onPositionChanged?.invoke()
    }

    private fun scheduleTick() {
        // All timed beacons only fire on this 10 s grid, so intervals are effectively rounded up
        // to 10 s steps.
        handler?.postDelayed({ tick(); scheduleTick() }, 10_000L)
    }

    private fun tick() {
        val st = appState ?: return
        val cl = client ?: return
        if (!st.aprsEnabled) return
        val now = System.currentTimeMillis()
        val sinceBeacon = now - lastBeaconAt

        // TG-Settle fällig: TG seit der letzten Bake geändert und letzte
        // Bake mind. 20 s her?
        if (tgSettleAt != 0L && now >= tgSettleAt) {
            tgSettleAt = 0L
            // A settle beacon only goes out if the TG differs from the last beacon's TG and the 20
            // s gap is kept; otherwise the settle is simply dropped.
            if (st.activeTg != lastBeaconTg && (lastBeaconAt == 0L || now - lastBeaconAt >= TG_MIN_GAP)) {
                // Returns so that each tick sends at most one beacon.
                send(now, cl, st); return
            }
        }

        val spd = effSpeedKmh(st, now)
        val standing = anchorHold(st, spd, now)   // steht? (Anker liefert Stabilität)

        // Smart-Beaconing: Kursänderung über der Schwelle löst eine Bake
        // aus (nicht im Stand, nicht unterhalb der Langsam-Schwelle).
        if (st.aprsSmartBeacon && !standing && lastBeaconAt != 0L
            && spd > st.aprsSbSlowKmh
            && sinceBeacon > st.aprsSbTurnTime.coerceAtLeast(5) * 1000L) {
            val speedMph = (spd / 1.609344).coerceAtLeast(0.5)
            // Turn threshold falls as speed rises. With turn minimum 10, slope 240 and 80 km/h
            // (about 49.7 mph): 10 + 2400 / 49.7 ≈ 58°. The floor of 0.5 mph keeps the divisor
            // above zero.
            val threshold = st.aprsSbTurnMin + st.aprsSbTurnSlope * 10.0 / speedMph
            if (headingDiff(st.posBearing, lastBearing) > threshold) {
                logBeacon(st, spd, standing, "Kurve"); send(now, cl, st); return
            }
        }

        val interval: Long = when {
            !st.aprsSmartBeacon -> st.aprsIntervalMin.coerceAtLeast(1) * 60_000L
            !standing -> smartIntervalMs(st, spd)          // Fahrt / Anlaufen
            else -> st.aprsSbSlowRate.coerceAtLeast(1) * 60_000L   // steht / langsam
        }
        // noch keine Bake gesendet -> sofort senden
        if (lastBeaconAt == 0L || sinceBeacon >= interval) {
            logBeacon(st, spd, standing, "Timer ${interval / 1000}s")
            send(now, cl, st)
        }
    }

    /** Effektive Geschwindigkeit: Maximum aus Sensor-Speed, Sensor-Speed
     *  der letzten Bake und Durchschnitt (Strecke/Zeit) seit der letzten Bake. */
    private fun effSpeedKmh(st: AppState, now: Long): Double {
        val sp = st.posSpeedKmh
        if (lastBeaconAt == 0L || !st.hasPosition) return sp
        val dt = (now - lastBeaconAt) / 1000.0
        // Below one second, distance over time would be meaningless or huge, so only the two
        // sensor values count.
        if (dt < 1.0) return maxOf(sp, lastBeaconSpeed)
        // Average speed since the last beacon catches movement the sensor misses. 500 m in 60 s
        // gives 500 / 60 · 3.6 = 30 km/h.
        val distKmh = distM(lastBeaconLat, lastBeaconLon, st.posLat, st.posLon) / dt * 3.6
        return maxOf(distKmh, sp, lastBeaconSpeed)
    }

    /**
     * Stand-Anker: nicht schneller als die Smart-Beaconing-Langsam-Schwelle
     * für mind. 90 s -> Anker an der aktuellen Position setzen. Der Anker
     * löst sich erst, wenn der Abstand zum Anker den Radius überschreitet.
     */
    private fun anchorHold(st: AppState, spd: Double, now: Long): Boolean {
        if (!st.aprsAnchor || !st.hasPosition) {
            // Turning the anchor off or losing the position clears any armed anchor.
            anchorValid = false; slowSince = 0L; return false
        }
        if (anchorValid) {
            val d = distM(anchorLat, anchorLon, st.posLat, st.posLon)
            // Hysteresis: once armed, speed no longer matters; only leaving the radius releases
            // the anchor.
            return if (d <= st.aprsAnchorM) true
                   else { anchorValid = false; slowSince = 0L; false }    // wegbewegt -> löst
        }
        if (spd > st.aprsSbSlowKmh) { slowSince = 0L; return false }   // fährt
        // The first slow tick only starts the clock. With 10 s ticks, the anchor arms about 90–100
        // s later.
        if (slowSince == 0L) { slowSince = now; return false }         // Stand beginnt
        if (now - slowSince < ANCHOR_ARM_MS) return false              // zu kurz gestanden
        anchorLat = st.posLat; anchorLon = st.posLon; anchorValid = true
        return true
    }

    private fun distM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dy = (lat2 - lat1) * 111_320.0
        // Flat approximation with degrees scaled to metres; longitude shrinks with the cosine of
        // the mean latitude. At 0° latitude, 0.01° latitude is about 1113 m.
        val dx = (lon2 - lon1) * 111_320.0 * cos(Math.toRadians((lat1 + lat2) / 2.0))
        return sqrt(dx * dx + dy * dy)
    }

    private fun logBeacon(st: AppState, spd: Double, standing: Boolean, why: String) {
        val mode = if (standing && anchorValid) "Anker" else "GPS"
        DebugLog.log("APRS-Bake: $why, %.1f km/h (Sensor %.1f), %s, %s".format(
            Locale.US, spd, st.posSpeedKmh, if (standing) "STAND" else "FAHRT", mode))
    }

    /**
     * Baut/sendet den Positions-Beacon. Bei gültigem Stand-Anker wird die
     * ANKER-POSITION mit Kurs 0 und Geschwindigkeit 0 gesendet.
     */
    private fun send(now: Long, c: AprsIsClient, st: AppState) {
        // Anchor position is used only when the option is on and an anchor is armed.
        val anchorHold = st.aprsAnchor && anchorValid
        val lat = if (anchorHold) anchorLat else st.posLat
        val lon = if (anchorHold) anchorLon else st.posLon
        val bearing = if (anchorHold) 0 else st.posBearing.toInt()
        val speed = if (anchorHold) 0.0 else st.posSpeedKmh
        lastBeaconAt = now
        lastBeaconTg = st.activeTg
        // Keeps the real bearing even when 0 is sent, so the turn check compares real headings.
        lastBearing = st.posBearing
        lastBeaconLat = lat
        lastBeaconLon = lon
        // Stores the sensor speed, not the sent speed, which is 0 while anchored, so effSpeedKmh
        // still sees real motion.
        lastBeaconSpeed = st.posSpeedKmh
        c.sendBeacon(Aprs.positionBody(
            lat, lon, st.aprsSymTable, st.aprsSymCode, comment(st),
            bearing, speed,
            if (st.aprsAltitude) st.posAltM else Double.NaN))
    }

    /** Kommentar: frei getippter Text mit {TG}/{NT}-Platzhaltern; ohne
     *  Platzhalter wird TG (und ggf. Netz) vorangestellt. */
    private fun comment(st: AppState): String {
        val txt = st.aprsComment
        // aprsTgNow wins when positive; otherwise activeTg is used.
        val tg = if (st.aprsTgNow > 0) st.aprsTgNow else st.activeTg
        val net = st.aprsNetNow
        if (txt.contains("{TG}") || txt.contains("{NT}")) {
            // An empty {TG} leaves a double space; this collapses one doubled space.
            return txt.replace("{TG}", if (tg > 0) "TG$tg" else "")
                .replace("{NT}", net).replace("  ", " ").trim()
        }
        if (st.aprsTgInComment && tg > 0) {
            // With TG 262, a net name and text "hi": "TG262 <net> hi".
            return ("TG$tg${if (st.aprsNetInComment) " $net" else ""} $txt").trim()
        }
        return txt
    }

    private fun smartIntervalMs(st: AppState, sp: Double): Long {
        val slowMs = st.aprsSbSlowRate.coerceAtLeast(1) * 60_000L
        val fastMs = st.aprsSbFastSec.coerceAtLeast(10) * 1000L
        val slowKmh = st.aprsSbSlowKmh.toDouble().coerceAtLeast(1.0)
        val fastKmh = st.aprsSbFastKmh.toDouble().coerceAtLeast(1.0 + slowKmh)
        if (sp <= slowKmh) return slowMs
        if (sp >= fastKmh) return fastMs
        // linear zwischen langsamer und schneller Rate
        return (fastMs + (slowMs - fastMs) * (fastKmh - sp) / (fastKmh - slowKmh)).toLong()
            .coerceIn(fastMs, slowMs)
    }

    private fun headingDiff(a: Double, b: Double): Double {
        // Smallest angle between two headings. For 350° and 10°: |340| stays 340, and the result
        // is 360 − 340 = 20°.
        val d = Math.abs(a - b) % 360.0
        return if (d > 180.0) 360.0 - d else d
    }

    private fun fmt(v: Double) = "%.6f".format(Locale.US, v)
}
