/*
 * Applies one MQTT node report. Missing coordinates become 0/0, which counts as unknown. The
 * locator is derived from the coordinates when none was sent. The entry is stored in
 * NodeLocations, and the cube and the open view are told only when they can use it.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.data.Geo
import de.telsalix.jaytrxpoc.data.NodeLocation
import de.telsalix.jaytrxpoc.data.NodeLocations

/** Übernimmt eine per MQTT gemeldete Node-Info (Standort, Locator, Software). */
internal class MqttNodeUpdate(
    private val lat: Double?,
    private val lon: Double?,
    private val locator: String,
    private val call: String,
    private val location: String,
    private val sw: String,
    private val manager: UiManager,
) : () -> Unit {
    override fun invoke() {
        // A null lat or lon becomes 0.0. For example, lat=null, lon=null and a blank locator give
        // loc "".
        val latitude = lat ?: 0.0; val longitude = lon ?: 0.0
        // ohne gemeldeten Locator aus den Koordinaten berechnen (0/0 = unbekannt)
        val loc = if (locator.isNotBlank()) locator
                  else if (latitude != 0.0 || longitude != 0.0) Geo.latLonToLocator(latitude, longitude) else ""
        NodeLocations.put(call, NodeLocation(location, latitude, longitude, loc, sw))
        // The cube only hears about reports that carry a non-blank location, and only while
        // cubeMode is non-zero.
        if (manager.state.cubeMode != 0 && location.isNotBlank())
            manager.cube.onNode(call, location)
        // A render is scheduled when MAIN shows this call as the current or held talker (compared
        // case-insensitively), or whenever BUDDY is open.
        if ((manager.top == UiManager.Top.MAIN &&
             (call.equals(manager.rxCall, true) || call.equals(manager.heldCall, true)))
            || manager.top == UiManager.Top.BUDDY) {
            manager.scheduleNodeRender()
        }
    }
}
