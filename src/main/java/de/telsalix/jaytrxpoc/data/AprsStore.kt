/*
 * Keeps an in-memory table of stations keyed by call sign, holding each one's latest position,
 * symbol, comment and time heard. putPosition inserts or replaces entries, and prune drops old
 * ones. nearby hides entries past the same age cutoff, adds great-circle distance and initial
 * bearing from the caller's position, and returns the closest first.
 */
package de.telsalix.jaytrxpoc.data

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object AprsStore {
    data class Station(
        val call: String, val lat: Double, val lon: Double,
        val symTable: Char, val symCode: Char, val comment: String,
        val lastHeard: Long,
        val raw: String = "",
        val wx: AprsWeather? = null
    ) {
        // Comment with the weather part removed when weather data was parsed
        val cleanComment: String get() = if (wx != null) AprsWeather.stripWeather(comment) else comment
    }
    /**
     * bearing is in whole degrees from 0 to 359, measured from the caller toward the station.
     */
    data class Near(val st: Station, val distKm: Double, val bearing: Int)

    private val stations = ConcurrentHashMap<String, Station>()

    fun putPosition(call: String, lat: Double, lon: Double, symTable: Char, symCode: Char, comment: String, now: Long, raw: String = "") {
        /**
         * Keyed by call, so a new position replaces the station's previous entry. Weather only for
         * weather stations (symbol _): a car's course/speed "045/036" is no wind.
         */
        stations[call] = Station(call, lat, lon, symTable, symCode, comment, now, raw,
            if (symCode == '_') AprsWeather.parse(comment) else null)
    }
    fun count() = stations.size
    fun clear() = stations.clear()

    /**
     * The default age is one hour (3,600,000 ms). An entry heard exactly at the cutoff is kept.
     */
    fun prune(now: Long, maxAgeMs: Long = 3_600_000) {
        val cutoff = now - maxAgeMs
        stations.entries.removeAll { it.value.lastHeard < cutoff }
    }

    /**
     * Stale entries are skipped here but not removed. limit applies after sorting, so it keeps the
     * closest ones.
     */
    fun nearby(myLat: Double, myLon: Double, now: Long, maxAgeMs: Long = 3_600_000, limit: Int = 200): List<Near> {
        val cutoff = now - maxAgeMs
        return stations.values.asSequence()
            .filter { it.lastHeard >= cutoff }
            .map { st -> Near(st, distKm(myLat, myLon, st.lat, st.lon), bearing(myLat, myLon, st.lat, st.lon)) }
            .sortedBy { it.distKm }
            .take(limit)
            .toList()
    }

    /**
     * Uses the haversine formula on a sphere of radius 6371 km. For example, one degree of
     * latitude comes out near 111.2 km.
     */
    fun distKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6371.0; val dA = Math.toRadians(lat2 - lat1); val dB = Math.toRadians(lon2 - lon1)
        val x = sin(dA / 2).let { it * it } +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dB / 2).let { it * it }
        return R * 2 * atan2(sqrt(x), sqrt(1 - x))
    }
    private fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Int {
        val dB = Math.toRadians(lon2 - lon1)
        val y = sin(dB) * cos(Math.toRadians(lat2))
        val x = cos(Math.toRadians(lat1)) * sin(Math.toRadians(lat2)) -
            sin(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * cos(dB)
        // atan2 returns -180 to 180. Adding 360 and taking modulo 360 maps -90 to 270, which is
        // west. toInt then truncates the fraction.
        return ((Math.toDegrees(atan2(y, x)) + 360) % 360).toInt()
    }
}
