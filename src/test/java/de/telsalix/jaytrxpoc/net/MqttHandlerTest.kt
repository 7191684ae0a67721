/*
 * Runs MqttHandler against a local mosquitto broker that is started fresh for each test, with a
 * second plain Paho client acting as the network's status server. Each test builds a Listener and
 * lets connect() configure and start a handler and wait for its first connected status. It then
 * publishes on server topics and reads the listener's event queue in order. Retained publishes
 * made before connect arrive on subscription, which is how the index, node and TG lists are
 * seeded. Chat messages pass through ChatCrypto and the shared ChatStore, so the chat test clears
 * that store first.
 */
package de.telsalix.jaytrxpoc.net

import de.telsalix.jaytrxpoc.CrashGuard
import de.telsalix.jaytrxpoc.data.ChatCrypto
import de.telsalix.jaytrxpoc.data.ChatStore
import de.telsalix.jaytrxpoc.data.LiveServers
import de.telsalix.jaytrxpoc.data.MonitorStore
import de.telsalix.jaytrxpoc.stubs.MosquittoBroker
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** MqttHandler against Debian's mosquitto, reached as the tcp LiveServer (svx.greenwave.org.ua:1883). */
@RunWith(RobolectricTestRunner::class)
class MqttHandlerTest {
    /** Records what MqttHandler reports, the way the UI takes it in. */
    class Listener(val me: String) : MqttListener {
        /**
         * Holds one string per callback, in arrival order; next() waits up to five seconds, so a
         * missing event shows up as null instead of a hang.
         */
        val events = LinkedBlockingQueue<String>()
        val store = MonitorStore()
        /**
         * Only ever receives true, so the poll in connect() waits for a connected report and
         * ignores disconnects.
         */
        val up = LinkedBlockingQueue<Boolean>()
        override fun onMqttStatus(connected: Boolean) { if (connected) up.add(true) }
        override fun onMqttTalker(tg: Int, call: String, start: Boolean, time: String) {
            val now = System.currentTimeMillis()
            // Feeds each talker start or stop into a MonitorStore, stamped with local time, so
            // tests can read the live rows the way the monitor would.
            if (start) store.liveStart(tg, call, now) else store.liveStop(tg, call, now)
            events.add("talker")
        }
        override fun onMqttActiveTg(tg: Int, clients: List<String>) { events.add("tg $tg $clients") }
        override fun onMqttNode(call: String, location: String, lat: Double?, lon: Double?, locator: String, sw: String, defaultTg: Int) {
            events.add("node $call $location $lat $lon $sw $defaultTg")
        }
        override fun onMqttNodesIndex(calls: List<String>) { events.add("index $calls") }
        override fun onMqttClientStatus(topic: String, call: String, online: Boolean, tg: Int) {}
        override fun onChatPresence(call: String, chatOnline: Boolean, carrier: String) { events.add("presence $call $chatOnline $carrier") }
        override fun onChatAck(msgId: String, from: String, readTime: String) {
            // The sender is upper-cased before markRead, so an ack from "dl2xyz" matches a message
            // sent to DL2XYZ; the event carries markRead's result.
            events.add("read ${ChatStore.markRead(msgId, from.uppercase(), readTime)}")
        }
        override fun onChatRaw(topic: String, payload: String) {
            val o = JSONObject(ChatCrypto.decrypt(payload)!!)
            // Messages on the group topic are filed under ChatStore.GROUP, and all others under
            // the sender taken from the decrypted JSON.
            val peer = if (topic == MqttHandler.CHAT_GROUP) ChatStore.GROUP else o.getString("from")
            ChatStore.add(ChatStore.Msg(peer, o.getString("from"), o.getString("text"), "", o.getString("msg_id"), false, System.currentTimeMillis()))
            events.add("chat $peer")
        }
        fun next() = events.poll(5, TimeUnit.SECONDS)
    }

    private lateinit var broker: MosquittoBroker
    private val handlers = ArrayList<MqttHandler>()

    @Before fun setUp() { broker = MosquittoBroker() }
    @After fun tearDown() { handlers.forEach { it.stop() }; broker.close() }

    private fun connect(l: Listener, setup: MqttHandler.() -> Unit = {}) = MqttHandler(l).also {
        // setup runs before start, so settings such as saverMode or the chat subscription topics
        // are in place when the handler subscribes.
        handlers.add(it); it.callTag = l.me; it.setup()
        it.start(LiveServers.byKey("svx.greenwave.org.ua"))
        // Blocks up to five seconds for the connected status; without this wait a publish could
        // reach the broker before the handler has subscribed.
        assertEquals(true, l.up.poll(5, TimeUnit.SECONDS))
    }

    /** What the network's status server publishes. */
    private fun publish(topic: String, payload: String, retained: Boolean = false) =
        MqttClient("tcp://127.0.0.1:1883", "server", MemoryPersistence()).run {
            // Each call connects, publishes at QoS 0 and disconnects, so every message comes from
            // a short-lived client with the id "server".
            connect(); publish(topic, payload.toByteArray(), 0, retained); disconnect(); close()
        }

    @Test fun liveMonitorFromTalkerMessages() {
        val l = Listener("DL1ABC"); val h = connect(l)
        // The handler names the talker topic itself, and the test publishes on that same topic
        // string.
        assertEquals("/server/statethr/1", h.talkerTopic())
        publish("/server/statethr/1", """{"talk":"start","call":"DL2XYZ","tg":"262","time":"12:00"}""")
        assertEquals("talker", l.next())
        // The tg arrives as the string "262" and is stored as the number 262.
        assertEquals(listOf(262 to "DL2XYZ"), l.store.liveRows().filter { it.active }.map { it.tg to it.call })
        publish("/server/statethr/1", """{"talk":"stop","call":"DL2XYZ","tg":"262","time":"12:01"}""")
        assertEquals("talker", l.next())
        assertEquals(0, l.store.activeCount())
    }

    @Test fun buddiesOnlineFromTheNodesIndex() {
        // Published retained before the handler exists, so it can only reach the listener when the
        // broker replays it on subscribe.
        publish("/server/state/nodes_index", """["DL2XYZ","dl3abc"]""", retained = true)
        val l = Listener("DL1ABC"); connect(l)
        // Calls are passed on exactly as published, without any change of case.
        assertEquals("index [DL2XYZ, dl3abc]", l.next())
    }

    @Test fun nodeInfoOnRequestAlsoForcedInSaverMode() {
        publish("/server/state/nodes/DL2XYZ", """{"call":"DL2XYZ","lat":50.1,"lon":8.6,"sw":"SvxLink","default_tg":"262","location":"Frankfurt"}""", retained = true)
        val l = Listener("DL1ABC"); val h = connect(l) { saverMode = true }
        l.events.clear()
        h.requestNode("DL2XYZ")
        // In saver mode a plain request yields no node within a second; only the forced request
        // below delivers the retained record.
        assertEquals(null, l.events.poll(1, TimeUnit.SECONDS))
        h.requestNode("DL2XYZ", true)
        // The numbers, and default_tg sent as the string "262", arrive as 50.1, 8.6 and 262.
        assertEquals("node DL2XYZ Frankfurt 50.1 8.6 SvxLink 262", l.next())
    }

    @Test fun listenersOfATg() {
        publish("/server/state/activeTG/262", """["DL2XYZ","DL3ABC"]""", retained = true)
        publish("/server/state/activeTG/263", """["DL4OTH"]""", retained = true)
        val l = Listener("DL1ABC"); val h = connect(l)
        l.events.clear()
        // Only TG 262 is reported; the retained list for 263 never arrives, which the empty poll
        // at the end confirms.
        h.setActiveTgFilter(listOf(262, 0))
        assertEquals("tg 262 [DL2XYZ, DL3ABC]", l.next())
        // An empty payload on a TG topic is reported as an empty client list.
        publish("/server/state/activeTG/262", "")
        assertEquals("tg 262 []", l.next())
        assertEquals(null, l.events.poll(500, TimeUnit.MILLISECONDS))
    }

    @Test fun extraTopicsGoToTheirHandler() {
        val l = Listener("DL1ABC"); val h = connect(l) { saverMode = true }
        val got = LinkedBlockingQueue<String>()
        h.onExtra = { t, p -> got.add("$t=$p") }
        // The talker topic is listed among the extra topics here, yet its messages still reach the
        // listener as talker events.
        h.setExtraTopics(setOf("/server/state/logins", h.talkerTopic()!!))
        publish("/server/state/logins", "17", retained = true)
        // Extra topics hand the topic and the raw payload to onExtra even in saver mode.
        assertEquals("/server/state/logins=17", got.poll(5, TimeUnit.SECONDS))
        publish("/server/statethr/1", """{"talk":"start","call":"DL2XYZ","tg":"262"}""")
        assertEquals("talker", l.next())                                  // Talker trotz Stromsparmodus
    }

    @Test fun chatGroupAndDirectWithPresenceAndReadReceipts() {
        val a = Listener("DL1ABC"); val b = Listener("DL2XYZ")
        // A subscribes to its ack topic and B to its direct topic, each set before start.
        val ha = connect(a) { ackSubTopic = "${MqttHandler.CHAT_ACK}/DL1ABC" }
        val hb = connect(b) { directSubTopic = "${MqttHandler.CHAT_DIRECT}/DL2XYZ" }
        // Cleared only after both handlers are up, so the shared store holds just this test's
        // messages.
        ChatStore.clear()
        fun msg(id: String, text: String) = ChatCrypto.encrypt(JSONObject().put("msg_id", id).put("from", "DL1ABC").put("text", text).toString())
        // Seeded as A's own message m2 to DL2XYZ, so that B's later read receipt has something to
        // mark.
        ChatStore.add(ChatStore.Msg("DL2XYZ", "DL1ABC", "gesendet", "", "m2", true, 1))   // A's own direct message
        assertTrue(ha.publish(MqttHandler.CHAT_GROUP, msg("m1", "hallo alle"), false))
        assertEquals("chat group", b.next())
        assertEquals("chat group", a.next())                              // eigene Gruppennachricht kommt zurück
        assertTrue(ha.publish("${MqttHandler.CHAT_DIRECT}/DL2XYZ", msg("m3", "direkt"), false))
        assertEquals("chat DL1ABC", b.next())
        // For the direct message the peer is the sender, DL1ABC; the group message was filed under
        // GROUP, so this peer holds exactly one message.
        assertEquals("direkt", ChatStore.messagesFor("DL1ABC").single().text)
        // B writes to A's ack topic with its own call in lower case.
        assertTrue(hb.publish("${MqttHandler.CHAT_ACK}/DL1ABC", """{"msg_id":"m2","from":"dl2xyz","read_time":"12:02"}""", false))
        assertEquals("read true", a.next())
        assertEquals("DL2XYZ", ChatStore.messagesFor("DL2XYZ").single { it.mine }.readBy)
        // Published retained, with chat set to online and the carrier set to wlan.
        assertTrue(ha.publish("${MqttHandler.CHAT_PRESENCE}/DL1ABC", """{"status":"online","chat":"online","carrier":"wlan"}""", true))
        assertEquals("presence DL1ABC true wlan", b.next())
        // An empty retained payload clears A's presence; B reports this as chat offline with an
        // empty carrier.
        assertTrue(ha.publish("${MqttHandler.CHAT_PRESENCE}/DL1ABC", "", true))
        assertEquals("presence DL1ABC false ", b.next())
    }

    @Test fun crashGuardKeepsAPahoTeardownFromEndingTheApp() {
        val l = Listener("DL1ABC"); connect(l)
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val passedOn = LinkedBlockingQueue<String>()
        // Records which threads' exceptions reach the previous default handler; it is set before
        // CrashGuard.install so that CrashGuard can hand exceptions on to it.
        Thread.setDefaultUncaughtExceptionHandler { t, _ -> passedOn.add(t.name) }
        try {
            CrashGuard.install()
            fun crash(name: String, frame: String) = Thread({
                // Each crash is a NullPointerException whose only stack frame is the given class,
                // thrown on a thread with the given name and joined before returning.
                throw NullPointerException().apply { stackTrace = arrayOf(StackTraceElement(frame, "run", null, 1)) }
            }, name).apply { start(); join() }
            // Both the thread name and the top frame match Paho's receiver, and this exception
            // must not reach the recorder, as the list checked at the end shows.
            crash("MQTT Rec: jaytrxlink", "org.eclipse.paho.client.mqttv3.internal.CommsReceiver")
            assertEquals(true, l.up.poll(5, TimeUnit.SECONDS))             // verworfen und neu verbunden
            crash("MQTT Rec: jaytrxlink", "de.telsalix.jaytrxpoc.Other")
            crash("worker", "org.eclipse.paho.client.mqttv3.internal.CommsReceiver")
            // A matching name with another frame, or a Paho frame on another thread, is passed on,
            // so both conditions are needed for an exception to be swallowed.
            assertEquals(listOf("MQTT Rec: jaytrxlink", "worker"), passedOn.toList())
        } finally { Thread.setDefaultUncaughtExceptionHandler(before) }
    }
}
