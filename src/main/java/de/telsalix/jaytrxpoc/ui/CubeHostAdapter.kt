/*
 * Implements CubeLink.Host by answering its queries at call time from UiManager, its state and its
 * MQTT client, or from AprsSession. Talkgroup changes and re-renders are not run directly but
 * posted through manager.ui.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.AprsSession
import de.telsalix.jaytrxpoc.hw.CubeLink

/** Host-Adapter: bildet Laufzeitzugriffe des UiManager auf CubeLink.Host ab. */
class CubeHostAdapter(private val manager: UiManager) : CubeLink.Host {
    override fun myCall(): String = manager.presenceId()
    /**
     * A null versionName and any exception from the package lookup both give "?".
     */
    override fun appVersion(): String = try {
        manager.ctx.packageManager.getPackageInfo(manager.ctx.packageName, 0).versionName ?: "?"
    } catch (_: Exception) { "?" }
    override fun currentTg(): Int = manager.activeTg
    override fun myLoc(): String = manager.state.stationLocation
    override fun logins(): Int = manager.netLogins
    override fun aprsReady(): Boolean = AprsSession.canSend()
    override fun aprsSend(line: String): Boolean = AprsSession.sendGated(line)
    override fun mqttPublish(topic: String, payload: String): Boolean =
        manager.mqtt.publish(topic, payload, false, 0)
    override fun setCubeTopics(topics: Set<String>) {
        // Sobald Cube-Topics gesetzt sind, das Talker-Topic zusätzlich abonnieren.
        val t = LinkedHashSet(topics)
        // The copy leaves the caller's set unchanged. An empty input stays empty, and a null
        // talker topic is skipped.
        if (topics.isNotEmpty()) manager.mqtt.talkerTopic()?.let { t.add(it) }
        manager.mqtt.setExtraTopics(t)
    }
    override fun requestNode(call: String) = manager.mqtt.requestNode(call, true)
    override fun selectTg(tg: Int): Boolean {
        val ctrl = manager.controller
        // Returns false without posting anything. True only means the QSY was posted, not that it
        // has finished.
        if (ctrl == null || !ctrl.isConnected) return false
        // QSY auf dem UI-Thread ausführen
        manager.ui.post { manager.qsyTo(tg) }
        return true
    }
    override fun onCubeChanged() { manager.ui.post { manager.render() } }
}
