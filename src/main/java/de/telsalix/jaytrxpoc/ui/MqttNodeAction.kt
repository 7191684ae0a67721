/*
 * Caches a node position reported over MQTT, deriving a locator from the coordinates when none is
 * given. It schedules a node redraw if the main view shows that call, or if the buddy view is
 * open.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.data.Geo
import de.telsalix.jaytrxpoc.data.NodeLocation
import de.telsalix.jaytrxpoc.data.NodeLocations

/** Position eines Nodes aus MQTT aufgelöst → cachen + betroffene Ansichten neu zeichnen. */
internal class MqttNodeAction(
    private val lat: Double?,
    private val lon: Double?,
    private val locator: String,
    private val call: String,
    private val location: String,
    private val sw: String,
    private val manager: UiManager,
) : () -> Unit {
    override fun invoke() {
        val la = lat ?: 0.0
        val lo = lon ?: 0.0
        // A given locator wins; otherwise non-zero coordinates are converted, and null or 0,0
        // coordinates leave it empty.
        val loc = when {
            locator.isNotBlank() -> locator
            la != 0.0 || lo != 0.0 -> Geo.latLonToLocator(la, lo)
            else -> ""
        }
        NodeLocations.put(call, NodeLocation(location, la, lo, loc, sw))
        if ((manager.top == UiManager.Top.MAIN &&
                        (call.equals(manager.rxCall, true) ||
                                call.equals(manager.heldCall, true))) ||
            manager.top == UiManager.Top.BUDDY
        ) manager.scheduleNodeRender()
    }
}
