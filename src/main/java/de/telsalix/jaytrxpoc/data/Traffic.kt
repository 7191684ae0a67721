/*
 * Counts bytes per data flow and, separately, the app UID's traffic from TrafficStats against a
 * baseline. reset zeroes the counters, restarts the clock and takes the baseline, and init does
 * this only once.
 */
package de.telsalix.jaytrxpoc.data

import android.net.TrafficStats

/**
 * Daten-Statistik seit Reset: Zähler je Fluss
 * plus Wert der App-UID via TrafficStats.
 */
object Traffic {
    enum class Src(val label: String) {
        MQTT_TALKER("Talker-Feed"),
        MQTT_ACTIVETG("activeTG"),
        MQTT_NODES("Nodes"),
        MQTT_INDEX("Präsenz-Index"),
        MQTT_PUSH("Push"),
        MQTT_OTHER("MQTT sonst"),
        AUDIO_RX("Audio RX"),
        AUDIO_TX("Audio TX"),
        APRS("APRS"),
    }

    /**
     * One slot per Src, indexed by ordinal, and all access locks on this array.
     */
    private val counters = LongArray(Src.values().size)
    @Volatile private var startedAt = 0L
    @Volatile private var baseUidRx = -1L
    @Volatile private var baseUidTx = -1L

    fun add(src: Src, n: Int) {
        // Zero or negative counts are dropped.
        if (n <= 0) return
        synchronized(counters) { counters[src.ordinal] += n }
    }

    fun get(src: Src) = synchronized(counters) { counters[src.ordinal] }
    fun total() = synchronized(counters) { counters.sum() }
    /**
     * Returns 0 until init or reset has run.
     */
    fun sinceMs() = if (startedAt == 0L) 0L else System.currentTimeMillis() - startedAt

    fun init() { if (startedAt == 0L) reset() }

    fun reset() {
        synchronized(counters) { for (i in counters.indices) counters[i] = 0 }
        startedAt = System.currentTimeMillis()
        // A base stays -1 when TrafficStats fails, and deviceTotal then reports -1.
        baseUidRx = uidRx(); baseUidTx = uidTx()
    }

    /** Verbrauch der App-UID seit Reset, -1 wenn nicht verfügbar. */
    fun deviceTotal(): Long {
        val rx = uidRx(); val tx = uidTx()
        if (rx < 0 || tx < 0 || baseUidRx < 0 || baseUidTx < 0) return -1L
        // For example, bases rx 1000 and tx 200 with current 5000 and 700 give 4000 + 500 = 4500.
        return (rx - baseUidRx) + (tx - baseUidTx)
    }

    private fun uidRx() = try { TrafficStats.getUidRxBytes(android.os.Process.myUid()) } catch (_: Exception) { -1L }
    private fun uidTx() = try { TrafficStats.getUidTxBytes(android.os.Process.myUid()) } catch (_: Exception) { -1L }
}
