package de.telsalix.jaytrxpoc.net

import android.util.Log
import de.telsalix.jaytrxpoc.CrashGuard
import de.telsalix.jaytrxpoc.data.LiveServer
import de.telsalix.jaytrxpoc.data.Traffic
import java.util.Collections
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONArray
import org.json.JSONObject

/**
 * MQTT-Client mit eigener Verbindungsschleife (eigene ClientID, ohne
 * autoReconnect). Meldet CrashGuard einen Paho-Teardown, wird die
 * Verbindung verworfen und neu aufgebaut.
 */
class MqttHandler(private val listener: MqttListener) {

    private val TAG = "MQTT"

    private val NODES_BURST_MS = 25_000L
    private val NODES_REFRESH_MS = 5_000L
    private val NODES_BURST_COOLDOWN_MS = 300_000L
    @Volatile private var lastNodeBurstAt = 0L
    @Volatile private var nodesBurst = false
    @Volatile private var lastRefreshAt = 0L

    @Volatile private var generation: Int = 0
    @Volatile private var server: LiveServer? = null

    /** Set gefilterter aktiver TGs fuer MQTT-Subscriptions (leer = keine). */
    @Volatile private var activeTgFilter: Set<Int> = emptySet()
    /** Aktuell auf dem Broker abonnierte activeTG-Topics (nur zum Diffen). */
    private val subscribedActiveTgs = Collections.synchronizedSet(HashSet<Int>())

    /** Chat-Umschaltung ein/aus: beim (Wieder-)Verbindungsaufbau angewandt. */
    @Volatile var chatEnabled: Boolean = true

    /** Eigenes Call, fliesst bereinigt in die ClientID ein. */
    @Volatile var callTag: String = ""

    // Mindestabstand zwischen zwei manuellen Aktualisierungen.
    private val NODES_REFRESH_COOLDOWN_MS = 120_000L

    @Volatile private var activeClient: MqttAsyncClient? = null
    @Volatile private var recycle = false

    /** Stromsparmodus: kein Talker-Topic, keine Node-Abos. */
    @Volatile var saverMode: Boolean = false

    /** Last-Will (Topic und Payload), beim Verbindungsaufbau gesetzt. */
    @Volatile var willTopic: String? = null
    @Volatile var willPayload: String? = null

    /** Direktnachrichten-Subscriptions: beim (Wieder-)Verbindungsaufbau angewandt. */
    @Volatile var directSubTopic: String? = null
    @Volatile var ackSubTopic: String? = null

    /** Zusätzliche Topics (SvxCube): beim (Wieder-)Verbindungsaufbau angewandt; ihre Nachrichten gehen an [onExtra]. */
    @Volatile private var extraTopics: Set<String> = emptySet()
    @Volatile var onExtra: ((String, String) -> Unit)? = null

    /** Talker-Topic des aktuellen Servers (null = kein Server). */
    fun talkerTopic(): String? = server?.topic

    /** Zusatz-Topics setzen; wirkt sofort auf der Live-Verbindung (Diff gegen die bisherigen). */
    fun setExtraTopics(topics: Set<String>) {
        val old = extraTopics
        extraTopics = topics
        val c = activeClient ?: return
        // Das Talker-Topic bleibt abonniert, solange es ohnehin gebraucht wird (kein Stromsparmodus).
        for (t in old - topics) if (saverMode || t != server?.topic) runCatching { c.unsubscribe(t) }
        for (t in topics - old) runCatching { c.subscribe(t, 0) }
    }

    /** Publiziert auf der aktiven Verbindung; false, wenn nicht verbunden oder fehlgeschlagen. */
    fun publish(topic: String, payload: String, retained: Boolean, qos: Int = 1): Boolean {
        // Exceptions from Paho are turned into false so callers only check the return value.
        val c = activeClient ?: return false
        if (!c.isConnected) return false
        return try {
            c.publish(topic, payload.toByteArray(Charsets.UTF_8), qos, retained)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** MQTT gerade verbunden? */
    fun isConnected(): Boolean = activeClient?.isConnected == true

    /** Chat-Subscriptions hinzufügen/entfernen — wirkt sofort auf der Live-Verbindung. */
    fun applyChatSubs() {
        val c = activeClient ?: return
        try {
            if (chatEnabled) {
                c.subscribe("/server/mqtt/jaytrxlink/chat/group", 0)
                directSubTopic?.let { c.subscribe(it, 1) }
                ackSubTopic?.let { c.subscribe(it, 0) }
                // Presence: alle online/offline-Meldungen der Kontakte (QoS 0).
                c.subscribe("/server/mqtt/jaytrxlink/chat/presence/#", 0)
            } else {
                // Each unsubscribe is wrapped on its own so one failure does not skip the rest.
                runCatching { c.unsubscribe("/server/mqtt/jaytrxlink/chat/group") }
                directSubTopic?.let { runCatching { c.unsubscribe(it) } }
                ackSubTopic?.let { runCatching { c.unsubscribe(it) } }
                runCatching { c.unsubscribe("/server/mqtt/jaytrxlink/chat/presence/#") }
            }
        } catch (_: Exception) {}
    }

    /** Erneuter Aufbau der Verbindung — erhöht die Generation, alte Schleifen enden. */
    @Synchronized
    fun start(srv: LiveServer?) {
        generation++
        val gen = generation
        server = srv
        // The teardown hook only sets a flag; the connect loop polls it and rebuilds the
        // connection.
        CrashGuard.onPahoTeardown = { recycle = true }
        // A null server ends the old loop through the generation bump and starts no new one.
        if (srv == null) { listener.onMqttStatus(false); return }

        Thread { connectLoop(gen) }.apply { isDaemon = true; name = "mqtt-loop" }.start()
    }

    /**
     * The server is kept; only the generation bump ends the running loop.
     */
    @Synchronized fun stop() { generation++; listener.onMqttStatus(false) }

    private fun connectLoop(gen: Int) {
        while (gen == generation) {
            val srv = server ?: break
            var client: MqttAsyncClient? = null
            try {
                // Reset on every pass, so a teardown flag raised for the previous client does not
                // end the new one at once.
                recycle = false
                // Eindeutige ClientID aus dem eigenen Call.
                val cleanCall = callTag.replace(Regex("[^A-Za-z0-9-]"), "")
                // The timestamp makes each attempt's ID unique, e.g. callTag "AB1CD/P" becomes
                // "jaytrxlink-chat-AB1CDP-<millis>"; a blank call drops the call part.
                val cid = if (cleanCall.isBlank())
                    "jaytrxlink-${System.currentTimeMillis()}"
                else
                    "jaytrxlink-chat-$cleanCall-${System.currentTimeMillis()}"
                client = MqttAsyncClient(srv.uri, cid, MemoryPersistence())
                client!!.setCallback(object : MqttCallback {
                    override fun connectionLost(cause: Throwable?) { Log.w(TAG, "Verbindung verloren: ${cause?.message}"); listener.onMqttStatus(false) }
                    override fun messageArrived(t: String, m: MqttMessage) {
                        // Counted size is payload bytes plus topic length plus 8, e.g. 100 bytes
                        // on a 30-char topic counts as 138.
                        Traffic.add(classifyTraffic(t), m.payload.size + t.length + 8)
                        handle(t, String(m.payload, Charsets.UTF_8))
                    }
                    override fun deliveryComplete(token: IMqttDeliveryToken?) {}
                })
                val wt = willTopic
                val wp = willPayload
                val opts = MqttConnectOptions().apply {
                    // Without a factory from TlsCompat, Paho's default socket factory is used.
                    TlsCompat.socketFactory()?.let { socketFactory = it }
                    isCleanSession = true
                    isAutomaticReconnect = false
                    connectionTimeout = 10
                    keepAliveInterval = 60
                    if (wt != null && wp != null)
                        // The will is set only when both topic and payload exist, and is sent
                        // retained with QoS 1.
                        setWill(wt, wp.toByteArray(Charsets.UTF_8), 1, true)
                }
                Log.i(TAG, "Verbinde ${srv.uri} ...")
                // Waits up to 15 s, longer than the 10 s connect timeout; a failure throws into
                // the catch and is retried.
                client!!.connect(opts).waitForCompletion(15_000)
                // A start() or stop() that ran while connecting has bumped the generation, so this
                // connection is dropped without subscribing and the finally block closes it.
                if (gen != generation) {
                    Log.i(TAG, "veraltete MQTT-Verbindung verworfen (gen)")
                    break
                }
                // Stromsparmodus: Talker-Topic nicht abonnieren.
                if (!saverMode) client!!.subscribe(srv.topic, 0)
                // Clean sessions make the broker forget earlier subscriptions, so the set is
                // emptied and the diff re-subscribes every remembered activeTG filter on the new
                // connection.
                subscribedActiveTgs.clear()
                client!!.subscribe("/server/state/nodes_index", 0)
                for (t in extraTopics) runCatching { client!!.subscribe(t, 0) }
                // Chat subscriptions are wrapped so their failure does not cost the connection,
                // unlike the talker and index subscriptions above, whose failure triggers a
                // reconnect.
                if (chatEnabled) {
                    runCatching {
                        client!!.subscribe("/server/mqtt/jaytrxlink/chat/group", 0)
                        directSubTopic?.let { client!!.subscribe(it, 1) }
                        ackSubTopic?.let { client!!.subscribe(it, 0) }
                        client!!.subscribe("/server/mqtt/jaytrxlink/chat/presence/#", 0)
                    }
                }
                Log.i(TAG, "verbunden + subscribed")
                // Published only after all subscriptions, so publish() and applyChatSubs() never
                // see a client that is still being set up.
                activeClient = client
                applyActiveTgSubs(client!!)   // gemerkte Filter wieder aktiv (nach activeClient: ein Filter von eben fand noch keinen Client)
                listener.onMqttStatus(true)

                // Polls every 500 ms; leaves on a newer generation, a lost connection, or a
                // teardown flagged through CrashGuard, and the outer loop then reconnects.
                while (gen == generation && client!!.isConnected && !recycle) Thread.sleep(500)
                if (recycle) Log.w(TAG, "Paho-Empfänger tot (Race) -> Verbindung wird neu aufgebaut")
            } catch (e: Exception) {
                Log.w(TAG, "Fehler: ${e.message}")
                // The status and the 3 s back-off only apply while this loop is still current; a
                // superseded loop (stop() has reported already) exits without either.
                if (gen == generation) { listener.onMqttStatus(false); Thread.sleep(3_000) }
            } finally {
                // Identity check: only the reference this pass set is cleared, so a client
                // installed by a newer loop stays in place.
                if (activeClient === client) activeClient = null
                // Socket sofort client-seitig schliessen.
                try { client?.disconnectForcibly(300) } catch (_: Exception) {}
                try { client?.close() } catch (_: Exception) {}
            }
        }
        // Generation served by newer start(), or server cleared.
    }

    /** Abonniert den Node-Status eines einzelnen Calls; [force] auch im Stromsparmodus. */
    fun requestNode(call: String, force: Boolean = false) {
        if (saverMode && !force) return
        val c = activeClient ?: return
        // A blank call is ignored so no subscription ends in a bare slash.
        val call = call.trim(); if (call.isEmpty()) return
        try { c.subscribe("/server/state/nodes/$call", 0) } catch (_: Exception) {}
    }

    /**
     * Befristeter Burst: abonniert die Node-Topics aller Calls und meldet sie
     * nach [durationMs] wieder ab, sofern die Generation noch dieselbe ist.
     */
    private fun startNodeBurst(client: MqttAsyncClient, gen: Int, durationMs: Long) {
        // At most one burst runs at a time; nodesBurst clears after the duration even when the
        // generation changed.
        if (nodesBurst) return
        nodesBurst = true
        runCatching { client.subscribe("/server/state/nodes/#", 0) }
        Thread {
            try { Thread.sleep(durationMs) } catch (_: InterruptedException) {}
            nodesBurst = false
            // Unsubscribes only if no newer connection started, since the passed client belongs to
            // the generation captured at start.
            if (gen == generation) runCatching { client.unsubscribe("/server/state/nodes/#") }
        }.apply { isDaemon = true; name = "mqtt-nodeburst" }.start()
    }

    /**
     * Manuelles Aktualisieren: kurzes Live-Fenster.
     * Cooldown fuer mehrfaches Neu-Laden.
     */
    fun refreshNodes() {
        if (saverMode) return
        val now = System.currentTimeMillis()
        // With a 120 s cooldown, a refresh at t=0 blocks further ones until t=120000; the time is
        // recorded even when not connected.
        if (now - lastRefreshAt < NODES_REFRESH_COOLDOWN_MS) return
        lastRefreshAt = now
        val client = activeClient ?: return
        startNodeBurst(client, generation, NODES_REFRESH_MS)
    }

    /**
     * activeTG-Filter: nur TGs > 0 werden übernommen. Greift sofort, falls
     * verbunden; sonst wendet der connectLoop den Filter beim Verbinden an.
     */
    fun setActiveTgFilter(tgs: Collection<Int>) {
        // Non-positive TGs are dropped and duplicates collapse through the set.
        activeTgFilter = tgs.filter { it > 0 }.toSet()
        activeClient?.let { applyActiveTgSubs(it) }
    }

    /** Diff-Subscribe/-Unsubscribe der activeTG-Topics gegen [activeTgFilter]. */
    private fun applyActiveTgSubs(client: MqttAsyncClient) {
        val want = activeTgFilter
        // Locked so diffs from setActiveTgFilter() and the connect loop do not interleave on the
        // subscribed set.
        synchronized(subscribedActiveTgs) {
            // Drops TGs no longer wanted, then adds new ones; e.g. subscribed {1,2}, wanted {2,3}
            // unsubscribes 1 and subscribes 3.
            for (tg in subscribedActiveTgs - want) {
                runCatching { client.unsubscribe("/server/state/activeTG/$tg") }
                subscribedActiveTgs.remove(tg)
            }
            for (tg in want - subscribedActiveTgs) {
                runCatching { client.subscribe("/server/state/activeTG/$tg", 0) }
                subscribedActiveTgs.add(tg)
            }
        }
    }

    /** Topic → Traffic-Bucket. */
    private fun classifyTraffic(topic: String): Traffic.Src {
        val srv = server
        return when {
            topic == srv?.topic -> Traffic.Src.MQTT_TALKER
            topic.startsWith("/server/state/activeTG/") -> Traffic.Src.MQTT_ACTIVETG
            topic == "/server/state/nodes_index" -> Traffic.Src.MQTT_INDEX
            topic.startsWith("/server/state/nodes/") -> Traffic.Src.MQTT_NODES
            topic.contains("/jaytrxapp/push/") -> Traffic.Src.MQTT_PUSH
            else -> Traffic.Src.MQTT_OTHER
        }
    }

    private fun handle(topic: String, payload: String) {
        try {
            val chatPrefix = server?.clientBase
            if (topic in extraTopics && topic != server?.topic) { onExtra?.invoke(topic, payload); return }

            // JaytrxLink-Chat.
            if (topic == "/server/mqtt/jaytrxlink/chat/group" ||
                topic.startsWith("/server/mqtt/jaytrxlink/chat/direct/")) {
                listener.onChatRaw(topic, payload); return
            }
            if (topic.startsWith("/server/mqtt/jaytrxlink/chat/ack/")) {
                // Empfangsbestätigung / Gelesen-Receipt (JSON: msg_id, from, read_time).
                runCatching {
                    val o = JSONObject(payload)
                    listener.onChatAck(o.optString("msg_id", ""), o.optString("from", ""),
                        o.optString("read_time", ""))
                }
                return
            }
            // Presence/Erreichbarkeit eines Kontakts: JSON {"status":"online|offline", …}.
            // Leere Payload = offline.
            if (topic.startsWith("/server/mqtt/jaytrxlink/chat/presence/")) {
                val call = topic.substringAfterLast("/")
                val body = payload.trim()
                var online = false; var carrier = ""
                // An empty body, "{}" or unparsable JSON leaves the contact offline with an empty
                // carrier.
                if (body.isNotEmpty() && body != "{}") runCatching {
                    val o = JSONObject(body)
                    val st = o.optString("status", "")
                    val chat = o.optString("chat", st)
                    carrier = o.optString("carrier", "")
                    // Chat-Status ist führend: offline ⇒ Kontakt gilt offline.
                    // Ohne "chat" fällt er auf den reinen status zurück.
                    online = st == "online" && chat != "offline"
                }
                listener.onChatPresence(call, online, carrier); return
            }

            // Client-Topic: ~/client/<CALL>/status -> TG bzw. DefaultTG.
            // Gelöschtes retained Topic hat leeren Payload = offline.
            if (chatPrefix != null && chatPrefix.isNotBlank() && topic.startsWith("$chatPrefix/") &&
                topic.contains("/client/") && topic.endsWith("/status")) {
                // E.g. "<base>/x/client/AB1CD/status" gives "AB1CD".
                val call = topic.substringBeforeLast("/status").substringAfterLast("/client/")
                val body = payload.trim()
                if (body.isEmpty() || body == "{}") {
                    listener.onMqttClientStatus(topic, call, false, 0); return
                }
                val o = JSONObject(body)
                // A positive "tg" wins, else "DefaultTG" is parsed; e.g.
                // {"tg":0,"DefaultTG":"262"} gives 262, and a non-number gives 0.
                val tg = o.optInt("tg", 0).takeIf { it > 0 }
                    ?: o.optString("DefaultTG", "0").toIntOrNull() ?: 0
                listener.onMqttClientStatus(topic, call, true, tg); return
            }

            if (topic == "/server/state/nodes_index") {
                val list = ArrayList<String>()
                val s = payload.trim()
                if (s.isNotEmpty() && s != "[]") {
                    val arr = JSONArray(s)
                    for (i in 0 until arr.length()) list.add(arr.getString(i))
                }
                listener.onMqttNodesIndex(list); return
            }
            if (topic.startsWith("/server/state/activeTG/")) {
                // activeTG/<TG> -> Calls aktuell aktiv auf dieser TG.
                // Leere Payload = retained gelöscht → keiner aktiv.
                val tg = topic.substringAfterLast('/').toIntOrNull()
                if (tg != null) {
                    val list = ArrayList<String>()
                    val s = payload.trim()
                    if (s.isNotEmpty() && s != "[]") {
                        val arr = JSONArray(s)
                        for (i in 0 until arr.length()) list.add(arr.getString(i))
                    }
                    listener.onMqttActiveTg(tg, list)
                }
                return
            }
            if (topic.startsWith("/server/state/nodes/")) {
                // Ausserhalb eines Bursts das Einzel-Topic sofort wieder abbestellen.
                if (!nodesBurst) {
                    try { activeClient?.unsubscribe(topic) } catch (_: Exception) {}
                }
                // A non-JSON or empty payload throws here and is swallowed by the outer catch, so
                // no node is reported.
                val o = JSONObject(payload)
                val call = o.optString("call", topic.substringAfterLast('/'))
                // isNull is true for a missing key as well as JSON null, so both give null.
                val lat = if (o.isNull("lat")) null else o.optDouble("lat")
                val lon = if (o.isNull("lon")) null else o.optDouble("lon")
                val sw = o.optString("sw", o.optString("software", ""))
                // "default_tg" takes precedence over "DefaultTG"; a non-numeric value gives 0.
                val dtg = o.optString("default_tg", o.optString("DefaultTG", "0")).toIntOrNull() ?: 0
                val loc = o.optString("location", "")
                val locator = o.optString("locator", "")
                listener.onMqttNode(call, loc, lat, lon, locator, sw, dtg)
                return
            }
            if (topic == server?.topic) {
                val o = JSONObject(payload)
                if (o.has("talk") && o.has("call")) {
                    val tg = o.optString("tg", "0").toIntOrNull() ?: 0
                    // Only "start" counts as talking; any other value reports the end.
                    listener.onMqttTalker(tg, o.optString("call",""), o.optString("talk")=="start", o.optString("time",""))
                }
            }
        } catch (_: Exception) {}
    }

    companion object {
        // JaytrxLink-Chat-Topics.
        const val CHAT_GROUP = "/server/mqtt/jaytrxlink/chat/group"
        const val CHAT_DIRECT = "/server/mqtt/jaytrxlink/chat/direct"
        const val CHAT_ACK = "/server/mqtt/jaytrxlink/chat/ack"
        const val CHAT_PRESENCE = "/server/mqtt/jaytrxlink/chat/presence"
    }
}
