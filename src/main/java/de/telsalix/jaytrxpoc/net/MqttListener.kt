/*
 * Declares the callbacks through which MQTT events reach an implementer, such as connection
 * status, talkers, nodes, chat presence and acknowledgements. onMqttWebTg, onChatPresenceReset and
 * onSstvMqtt have empty default bodies, so implementers may leave them out.
 */
package de.telsalix.jaytrxpoc.net

/** Callbacks fuer MQTT-Ereignisse. */
interface MqttListener {
    fun onMqttStatus(connected: Boolean)
    fun onMqttTalker(tg: Int, call: String, start: Boolean, time: String)
    fun onMqttActiveTg(tg: Int, clients: List<String>)
    fun onMqttWebTg(tg: Int, count: Int) {}
    fun onMqttNode(call: String, location: String, lat: Double?, lon: Double?, locator: String, sw: String, defaultTg: Int)
    fun onMqttNodesIndex(calls: List<String>)
    fun onMqttClientStatus(topic: String, call: String, online: Boolean, tg: Int)
    /**
     * carrier defaults to an empty string, so callers may omit it.
     */
    fun onChatPresence(call: String, chatOnline: Boolean, carrier: String = "")
    fun onChatPresenceReset() {}
    fun onChatAck(msgId: String, from: String, readTime: String)
    fun onChatRaw(topic: String, payload: String)
    fun onSstvMqtt(topic: String, payload: String) {}
}
