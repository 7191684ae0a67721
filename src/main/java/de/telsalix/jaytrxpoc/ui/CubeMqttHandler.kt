/*
 * Handles each MQTT message for the cube: it records the login count, then forwards the message to
 * CubeLink.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.hw.CubeLink

internal class CubeMqttHandler(private val manager: UiManager) : (String, String) -> Unit {
        override fun invoke(topic: String, payload: String) {
            // A non-numeric payload leaves netLogins unchanged, but the message is still
            // forwarded.
            if (topic == "/server/state/logins") payload.trim().toIntOrNull()?.let { manager.netLogins = it }
            CubeLink.attach(manager.ctx, manager.cubeHost).onMqtt(topic, payload)
        }
    }
