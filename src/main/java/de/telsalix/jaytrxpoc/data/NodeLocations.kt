/*
 * Looks up node locations by callsign, trimmed and uppercased. A few built-in entries are seeded
 * when the object is created, and calls() lists only the callsigns added through put.
 */
package de.telsalix.jaytrxpoc.data

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/** Bekannte Node-Standorte (Rufzeichen → Ort/Koordinaten/Locator). */
object NodeLocations {
    private val map = ConcurrentHashMap<String, NodeLocation>().apply {
        fun put(call: String, loc: String, lat: Double, lon: Double) {
            // The locator is derived from the coordinates at seeding time.
            this[call.trim().uppercase()] = NodeLocation(loc, lat, lon, Geo.latLonToLocator(lat, lon))
        }
        put("DX0AAA", "Meiningen", 50.574, 10.437)
        put("DX0BBB", "Suhl", 50.610, 10.690)
        put("DX0CCC", "Erfurt", 50.978, 11.029)
        put("DX0DDD", "Jena", 50.927, 11.589)
        put("DX0EEE", "Gotha", 50.948, 10.702)
    }
    private val fromNetwork = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    fun get(call: String): NodeLocation? = map[call.trim().uppercase()]

    fun put(call: String, loc: NodeLocation) {
        map[call.trim().uppercase()] = loc
        // This overwrites any existing entry, including a seeded one, and records the callsign for
        // calls().
        fromNetwork.add(call.trim().uppercase())
    }

    fun calls(): List<String> = fromNetwork.sorted()
}
