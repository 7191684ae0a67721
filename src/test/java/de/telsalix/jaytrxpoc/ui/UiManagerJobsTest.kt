/*
 * Drives UiManager end to end through MainActivity under Robolectric, against a local FmReflector,
 * MosquittoBroker, HttpsStandin, AprsIsStandin, MMDVM or Rewind master and AmbeServerStub. setUp
 * resets the AppState singleton, feeds every ShadowAudioRecord read with a square wave and clears
 * ChatStore. tearDown ends the activity, drops the static controller and closes everything in
 * closing in reverse order. start() writes a one-profile state, launches the program and waits
 * until it is online, has its update notice and sits on TG 26; station(), talk(), peer() and
 * dmrStart() then add counterparts that talk, publish or call. Each test acts on ui or a
 * counterpart and polls with waitFor until both sides agree.
 */
package de.telsalix.jaytrxpoc.ui

import de.telsalix.jaytrxpoc.endMain
import de.telsalix.jaytrxpoc.startMain
import de.telsalix.jaytrxpoc.find
import de.telsalix.jaytrxpoc.texts
import de.telsalix.jaytrxpoc.edit
import de.telsalix.jaytrxpoc.idleUntil
import de.telsalix.jaytrxpoc.reflectorStation
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.media.ToneGenerator
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.telsalix.jaytrxpoc.MainActivity
import de.telsalix.jaytrxpoc.AprsSession
import de.telsalix.jaytrxpoc.RadioService
import de.telsalix.jaytrxpoc.RadioSession
import de.telsalix.jaytrxpoc.data.AprsMessages
import de.telsalix.jaytrxpoc.data.PositionSource
import de.telsalix.jaytrxpoc.dmr.DmrLink
import de.telsalix.jaytrxpoc.dmr.DmrSession
import de.telsalix.jaytrxpoc.dmr.MmdvmClient
import de.telsalix.jaytrxpoc.dmr.DmrSms
import de.telsalix.jaytrxpoc.dmr.RewindClient
import de.telsalix.jaytrxpoc.net.AprsIsClient
import de.telsalix.jaytrxpoc.sstv.SstvEncoder
import de.telsalix.jaytrxpoc.sstv.SstvModes
import de.telsalix.jaytrxpoc.sstv.SstvSession
import de.telsalix.jaytrxpoc.stubs.AmbeServerStub
import de.telsalix.jaytrxpoc.stubs.AprsIsStandin
import de.telsalix.jaytrxpoc.stubs.MmdvmMasterStub
import de.telsalix.jaytrxpoc.stubs.RewindMasterStub
import de.telsalix.jaytrxpoc.audio.TxPipeline
import de.telsalix.jaytrxpoc.data.AppState
import de.telsalix.jaytrxpoc.data.ChatCrypto
import de.telsalix.jaytrxpoc.data.ChatStore
import de.telsalix.jaytrxpoc.data.NetworkProfile
import de.telsalix.jaytrxpoc.data.QsyMode
import de.telsalix.jaytrxpoc.data.TgEntry
import de.telsalix.jaytrxpoc.net.MqttHandler
import de.telsalix.jaytrxpoc.net.ReflectorClient
import de.telsalix.jaytrxpoc.stubs.FmReflector
import de.telsalix.jaytrxpoc.stubs.HttpsStandin
import de.telsalix.jaytrxpoc.stubs.MosquittoBroker
import de.telsalix.jaytrxpoc.ui.UiManager.Top
import org.eclipse.paho.client.mqttv3.IMqttMessageListener
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToneGenerator
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The radio jobs of UiManager, from MainActivity, against the reflector, broker and https stand-ins. */
@RunWith(RobolectricTestRunner::class)
class UiManagerJobsTest {
    /**
     * A getter, not a stored value, so each access returns the application of the test now
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Re-read on each access; after setUp nulls the singleton, the first access builds a fresh
     * AppState for this test.
     */
    private val st get() = AppState.get(app)
    /**
     * Call-to-key pairs the FmReflector accepts: start() logs in DL1AAA with "ka" and station()
     * logs in DL2BBB with "kb".
     */
    private val keys = mapOf("DL1AAA" to "ka", "DL2BBB" to "kb")
    /**
     * Everything a test opens is added here; tearDown closes it in reverse, so peers added late go
     * before the servers they were connected to.
     */
    private val closing = ArrayList<AutoCloseable>()

    @Before fun setUp() {
        // Nulls the private static instance field by reflection, so no saved state from an earlier
        // test carries over.
        AppState::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The shadow package manager then reports a touchscreen to any feature check made during
        // the test.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        // Without a source, recording would yield no samples; this gives every AudioRecord read
        // audible data.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                // Sleeping n/16 ms paces reads at 16,000 samples per second: a read of 320 samples
                // waits 20 ms.
                Thread.sleep(n / 16L)
                // Square wave with a 16-sample period, 8 samples at +8000 then 8 at -8000, which
                // is 1 kHz at that pacing; dmrNetPicked... relies on it for a nonzero TX meter.
                for (i in 0 until n) a[off + i] = (if (i % 16 < 8) 8000 else -8000).toShort()
                // Always reports all n samples filled, so no read comes up short.
                return n
            }
        })
        // ChatStore is global, so messages from a previous test would otherwise show in
        // chatOutAndIn...
        ChatStore.clear()
    }

    @After fun tearDown() {
        // Ends the activity first, while the servers it talks to are still open.
        endMain()
        // The controller is static; nulling it keeps the next test from seeing this test's
        // connection.
        RadioSession.controller?.disconnect(); RadioSession.controller = null
        // runCatching lets one failing close not skip the rest of the list.
        closing.reversed().forEach { runCatching { it.close() } }
        ShadowAudioRecord.clearSource()
        // DialLink and CubeLink keep a static instance each; both are nulled the same way as
        // AppState.
        for (c in listOf(de.telsalix.jaytrxpoc.hw.DialLink::class.java, de.telsalix.jaytrxpoc.hw.CubeLink::class.java))
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // A fixed 400 ms pause before the next test begins.
        Thread.sleep(400)
    }

    /**
     * Returns idleUntil's result; callers assert it. With a condition that is always false, e.g.
     * waitFor(50) { false }, it serves as a plain idle of that many milliseconds.
     */
    private fun waitFor(ms: Long = 6000, cond: () -> Boolean) = idleUntil(ms, cond)

    /**
     * Substring match over all texts found under v, so "DL2BBB" also matches a row such as "🎙
     * DL2BBB".
     */
    private fun shows(v: View, s: String) = texts(v).any { it.contains(s) }

    /** The program with DL1AAA's profile on the reflector stand-in; [live] = the tcp live server (mosquitto). */
    private fun start(live: Boolean = false, setup: AppState.() -> Unit = {}): UiManager {
        HttpsStandin.start()
        // A fresh reflector per test, on its own port, closed in tearDown.
        val refl = FmReflector(keys).also { closing += it }
        st.profiles.clear()
        // Both reflector ports of the profile are the one reflector port; liveServerKey is set
        // only when live is true, and those tests start MosquittoBroker first.
        st.profiles += NetworkProfile("Test", "127.0.0.1", refl.port, refl.port, "DL1AAA", "ka", 26, "26",
            liveServerKey = if (live) "svx.greenwave.org.ua" else "")
        // The TG list holds only 26, the TG the profile and the later qsyTo use.
        st.tgs.clear(); st.tgs += TgEntry(26)
        st.autoConnect = true
        // setup runs on the state before save, so the program reads the test's changes when it
        // starts.
        st.setup(); st.save()
        val ui = startMain().get().ui
        // Online must come first; the QSY below needs the connection.
        assertTrue(waitFor { ui.online })
        assertTrue(waitFor(15000) { ui.pendingUpdateName.isNotBlank() })   // the start's update notice is in: it covers no later one
        // The wait below checks both the UI and the reflector's own client list, so the move has
        // really reached the server.
        ui.qsyTo(26)
        assertTrue(waitFor { ui.activeTg == 26 && refl.clients().any { it.call == "DL1AAA" && it.tg == 26 } })
        // Kept for station() and for tests that inspect the reflector's client list.
        stationRefl = refl
        return ui
    }
    /**
     * lateinit: reading it before start() has run throws UninitializedPropertyAccessException.
     */
    private lateinit var stationRefl: FmReflector

    /** A second station (the program's ReflectorClient) on [tg]; [heard] gets its talker starts. */
    private fun station(tg: Int, heard: LinkedBlockingQueue<String> = LinkedBlockingQueue()): ReflectorClient =
        reflectorStation(stationRefl, "DL2BBB", "kb", tg, heard = { heard.add(it) }).also { c -> closing += AutoCloseable { c.disconnect() } }

    /**
     * Sends real audio as station c: a TxPipeline on c's UDP socket, target, client id and
     * sequence counter, without platform effects.
     */
    private fun talk(c: ReflectorClient, ms: Long) {
        val tx = TxPipeline(c.udpSocket()!!, c.udpTarget(), c.clientId, { c.nextSeq() }, platformFx = false)
        // The TX flag is raised before the pipeline starts and lowered only after it stops, so no
        // audio goes out outside the flagged span.
        c.setTx(true); tx.start(); Thread.sleep(ms); tx.stop(); c.setTx(false)
    }

    @Test fun hearsATalkerOnTheMainScreenAndTalks() {
        val ui = start()
        val heard = LinkedBlockingQueue<String>()
        val b = station(26, heard)
        // On its own thread, so the test thread can watch ui while the 800 ms talk runs.
        Thread { talk(b, 800) }.start()
        assertTrue(waitFor { ui.rxActive && ui.top == Top.MAIN })
        assertTrue(shows(ui.mainView, "DL2BBB"))
        // After the talk ends, rxActive drops but heldCall keeps the last talker.
        assertTrue(waitFor { !ui.rxActive && ui.heldCall == "DL2BBB" })
        assertTrue(ui.store.heard().any { it.call == "DL2BBB" && it.tg == 26 })
        // eigenes Sprechen: PTT über die Tasten-Schnittstelle
        Thread.sleep(1200); heard.clear()
        ui.onPttDown()
        assertTrue(waitFor { ui.txActive })
        // B's heard callback gets "tg call": here TG 26 and the own call.
        assertEquals("26 DL1AAA", heard.poll(5, TimeUnit.SECONDS))
        ui.onPttUp()
        assertTrue(waitFor { !ui.txActive })
        // Transmitting marks the current TG as used; tgChange... shows it is false after a QSY.
        assertTrue(ui.txedOnCurrentTg)
        UiDialHost(ui).onClick()                                   // the TRX-Dial's click mutes the radio
        assertTrue(RadioSession.controller!!.userMuted && DmrSession.userMuted)
    }

    @Test fun talkerInTheBackgroundIsNotified() {
        // The app is paused before the talk starts, so the talker is only reported through the
        // notification shade.
        val ui = start { notifyTalker = 3 }
        ui.onPause()
        val b = station(26)
        Thread { talk(b, 600) }.start()
        val nm = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        // The notification title is the microphone sign, a space and the call.
        assertTrue(waitFor { nm.allNotifications.any { it.extras.getString(android.app.Notification.EXTRA_TITLE) == "🎙 DL2BBB" } })
    }

    @Test fun tgChangeAndQsyHeldBackWhileReceiving() {
        // With QsyMode.ALWAYS a QSY request from another station is followed without asking.
        val ui = start { qsyFollowMode = QsyMode.ALWAYS }
        val b = station(26)
        b.requestQsy(777)
        // Both the UI and the reflector must show DL1AAA on 777.
        assertTrue(waitFor { ui.activeTg == 777 && stationRefl.clients().first { it.call == "DL1AAA" }.tg == 777 })
        // Nothing has been sent on 777 yet; the ON_TX check at the end depends on this.
        assertFalse(ui.txedOnCurrentTg)
        // QSY während Empfang: erst nach dem Durchgang
        b.selectTg(777)
        assertTrue(waitFor { stationRefl.clients().first { it.call == "DL2BBB" }.tg == 777 })
        val talking = Thread { talk(b, 1500) }.apply { start() }
        assertTrue(waitFor { ui.rxActive })
        // A QSY while receiving is parked in pendingQsy; the active TG stays 777 until the talk
        // ends.
        ui.onQsy(888)
        assertTrue(waitFor { ui.pendingQsy == 888 })
        assertEquals(777, ui.activeTg)
        // Waits for the 1.5 s talk to end; then the parked 888 applies and pendingQsy is cleared.
        talking.join()
        assertTrue(waitFor { ui.activeTg == 888 && ui.pendingQsy == null })
        // "Nur bei Aktivität": ohne eigenes Senden auf der TG kein Mitwandern
        st.qsyFollowMode = QsyMode.ON_TX
        ui.onQsy(999); waitFor(300) { false }
        assertEquals(888, ui.activeTg)
    }

    /**
     * MQTT client on localhost:1883 with in-memory persistence; each topic feeds its queue, and
     * the client is closed in tearDown.
     */
    private fun peer(id: String, topics: Map<String, LinkedBlockingQueue<String>> = emptyMap()) =
        MqttClient("tcp://127.0.0.1:1883", id, MemoryPersistence()).apply {
            connect()
            // Entries are "topic payload", so one queue can collect several topics and on() can
            // sort them.
            topics.forEach { (t, q) -> subscribe(t, IMqttMessageListener { tp, m -> q.add(tp + " " + String(m.payload)) }) }
            closing += AutoCloseable { disconnect(); close() }
        }

    /** The payload of the next message on [topic] (a presence may be published again in between). */
    private fun LinkedBlockingQueue<String>.on(topic: String) =
        generateSequence { poll(6, TimeUnit.SECONDS) }.first { it.startsWith("$topic ") }.substringAfter(' ')

    @Test fun liveMonitorBuddyAlertAndListeners() {
        // The broker must be up before start(live = true) launches the program.
        closing += MosquittoBroker()
        val server = peer("server")
        // Published retained, so the program subscribing later still gets the TG 26 listener list.
        server.publish("/server/state/activeTG/26", """["DL2BBB","DL3CCC"]""".toByteArray(), 0, true)
        // Only DL5BUD is a buddy, so the ★ mark below belongs to it.
        val ui = start(live = true) { buddies.clear(); buddies += "DL5BUD" }
        ui.setTop(Top.LISTENERS)
        assertTrue(waitFor { shows(ui.listenersView, "DL3CCC") })
        ui.setTop(Top.LIVE)
        // A talk start by the buddy on TG 91, not retained.
        server.publish("/server/statethr/1", """{"talk":"start","call":"DL5BUD","tg":"91","time":"12:00"}""".toByteArray(), 0, false)
        assertTrue(waitFor { ui.store.liveRows().any { it.active && it.tg == 91 && it.call == "DL5BUD" } })
        assertTrue(shows(ui.overlay, "★ DL5BUD"))
        assertTrue(ui.buddyHeardOf("DL5BUD")?.tg == 91)
        // An empty retained payload removes the retained message from the broker, so later tests
        // do not receive it.
        server.publish("/server/state/activeTG/26", "".toByteArray(), 0, true)
    }

    @Test fun chatOutAndInWithPresenceAndReceipt() {
        closing += MosquittoBroker()
        val got = LinkedBlockingQueue<String>()
        // One queue for group chat, acks to DL2XYZ and DL1AAA's presence; on() picks each out.
        val p = peer("DL2XYZ", mapOf(MqttHandler.CHAT_GROUP to got, "${MqttHandler.CHAT_ACK}/DL2XYZ" to got,
            "${MqttHandler.CHAT_PRESENCE}/DL1AAA" to got))
        val ui = start(live = true) { chatEnabled = true }
        // The first presence on DL1AAA's topic reports online.
        assertTrue(got.on("${MqttHandler.CHAT_PRESENCE}/DL1AAA").contains("\"status\":\"online\""))
        ui.setTop(Top.CHAT)
        ui.chatView.onSendText("hallo alle")
        // Group messages go out encrypted: ChatCrypto.decrypt yields the JSON with the text.
        assertEquals("hallo alle", JSONObject(ChatCrypto.decrypt(got.on(MqttHandler.CHAT_GROUP))!!).getString("text"))
        // After sending, the single own group message is no longer pending.
        assertFalse(ChatStore.messagesFor(ChatStore.GROUP).single().pending)
        val m = JSONObject().put("msg_id", "x1").put("from", "DL2XYZ").put("text", "direkt an dich").toString()
        // An encrypted direct message to DL1AAA with QoS 1.
        p.publish("${MqttHandler.CHAT_DIRECT}/DL1AAA", ChatCrypto.encrypt(m).toByteArray(), 1, false)
        assertTrue(waitFor { ChatStore.messagesFor("DL2XYZ").any { it.text == "direkt an dich" && !it.mine } })
        // The ack carries the message's msg_id and is parsed as plain JSON, unlike the chat
        // messages.
        assertEquals("x1", JSONObject(got.on("${MqttHandler.CHAT_ACK}/DL2XYZ")).getString("msg_id"))
        // 📎: das gewählte Bild geht verkleinert in die Gruppe und öffnet sich angetippt groß
        val f = java.io.File(app.cacheDir, "bild.png")
        // A 1280×640 PNG in the cache dir as the picked picture.
        f.outputStream().use { Bitmap.createBitmap(1280, 640, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        ui.chatView.onPickImage()
        val sa = shadowOf(ui.activity)
        // onPickImage starts an activity for a result; the shadow answers that intent with
        // RESULT_OK and the file's URI.
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        val img = Base64.decode(JSONObject(ChatCrypto.decrypt(got.on(MqttHandler.CHAT_GROUP))!!).getString("image"), 0)
        // The sent image is 640 wide, half the 1280 of the source file.
        assertEquals(640, BitmapFactory.decodeByteArray(img, 0, img.size).width)
        ui.chatView.onOpenImage(ChatStore.messagesFor(ChatStore.GROUP).last())
        assertTrue(ui.imageViewer.isOpen)
    }

    /**
     * No start(): only HttpsStandin answers; no reflector or profile is set up.
     */
    @Test fun sstvScreenFetchesTheServerPictures() {
        HttpsStandin.start()
        val ui = startMain().get().ui
        SstvSession.delete(SstvSession.items.map { it.id }.toSet())
        // lastSync set to 0 together with the deletion, so no earlier sync time is in place when
        // the SSTV screen opens.
        SstvSession::class.java.getDeclaredField("lastSync").run { isAccessible = true; setLong(SstvSession, 0L) }
        ui.setTop(Top.SSTV)
        // Two server pictures are expected from HttpsStandin.
        assertTrue(waitFor(10000) { SstvSession.items.count { it.kind == "server" } == 2 })
    }

    @Test fun updateHintAtStart() {
        HttpsStandin.start()
        // No profile is set up here; only the update check against HttpsStandin matters.
        val a = startMain().get()
        assertTrue(waitFor(15000) { a.ui.pendingUpdateName == "1.0.99.87" })
        assertTrue(shows(a.ui.overlay, "UPDATE 1.0.99.87"))
        assertEquals("https://updates.example/jaytrx/jaytrxpoc-1.0.99.87.apk", a.ui.pendingUpdateUrl)
    }

    /** Einzelruf-Zustände aus den PRIVCALL-Meldungen des Reflectors; Buddy-Online mit Baseline. */
    @Test fun privateCallStatesAndBuddyOnlineBaseline() {
        val a = startMain().get()
        val ui = a.ui
        // Feeds reflector lines straight into onPrivCall with the "PRIVCALL " prefix, then idles
        // 50 ms for the UI to update.
        fun ev(t: String) { ui.onPrivCall("PRIVCALL $t"); waitFor(50) { false } }
        ev("ringing DL2BBB")
        assertEquals("DL2BBB", ui.privCallWaitingFor)
        // "to" makes the caller the call peer and turns hold mode on; "end" clears both.
        ev("to DL2BBB")
        assertEquals("DL2BBB", ui.privateCallPeer); assertTrue(ui.holdMode)
        ev("end DL2BBB")
        assertEquals("", ui.privateCallPeer); assertFalse(ui.holdMode)
        ev("invite DL3CCC")
        assertEquals("DL3CCC", ui.pendingInviteFrom)
        // A cancelled invite clears pendingInviteFrom and leaves a missed-call notice.
        ev("canceled DL3CCC")
        assertEquals("", ui.pendingInviteFrom); assertTrue(shows(ui.overlay, "VERPASST"))
        // "busy" ends the wait and shows a busy notice.
        ev("ringing DL2BBB"); ev("busy DL2BBB")
        assertEquals("", ui.privCallWaitingFor); assertTrue(shows(ui.overlay, "belegt"))
        // Klingeln ohne Antwort räumt nach RINGING_TIMEOUT_MS auf
        ev("ringing DL2BBB")
        // Advances the main looper's clock by RINGING_TIMEOUT_MS, so the timeout posted by ringing
        // runs without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ui.RINGING_TIMEOUT_MS))
        assertEquals("", ui.privCallWaitingFor)

        st.buddies.clear(); st.buddies += listOf("DL5BUD", "DL6NEW"); st.buddyOnlineAlert = true
        ui.overlay.hide()
        // The first index only sets the baseline; the lowercase "dl5bud" is taken as DL5BUD in
        // onlineNow.
        ui.onMqttNodesIndex(listOf("dl5bud")); waitFor(50) { false }
        assertFalse(ui.overlay.isShowing())                       // erster Stand: keine Meldung
        assertEquals(setOf("DL5BUD"), ui.onlineNow)
        // DL6NEW is new against the baseline, so it raises an alert.
        ui.onMqttNodesIndex(listOf("DL5BUD", "DL6NEW")); waitFor(50) { false }
        assertTrue(shows(ui.overlay, "DL6NEW"))
        ui.overlay.hide()
        ui.onMqttNodesIndex(listOf("DL5BUD")); ui.onMqttNodesIndex(listOf("DL5BUD", "DL6NEW")); waitFor(50) { false }
        assertFalse(ui.overlay.isShowing())                       // kurz weg: innerhalb der Gnadenfrist
    }

    @Test fun aprsMessageInAndOut() {
        val server = AprsIsStandin(); closing += AutoCloseable { server.close() }
        st.active!!.call = "DL1ABC"; st.aprsSsid = 9; st.aprsEnabled = true; st.aprsRxEnabled = true; st.aprsRadiusKm = 25
        st.aprsSmartBeacon = false; st.posSource = PositionSource.MANUAL; st.posLat = 50.1; st.posLon = 8.6; st.save()
        AprsMessages.clearAll()
        val heard = LinkedBlockingQueue<String>()
        val peer = AprsIsClient(listOf("euro.aprs2.net"), 14580, "DL2XYZ", AprsIsClient.passcode("DL2XYZ")) {}
        // The filter covers 50 km around the program's manual position; heard gets each packet's
        // text after the first ':'.
        peer.filter = "r/50.1/8.6/50"; peer.onPacket = { heard.add(it.substringAfter(":")) }; peer.start()
        closing += AutoCloseable { AprsSession.stop(); peer.close() }
        val ui = startMain().get().ui
        // Robolectric does not run started services by itself: this builds RadioService from the
        // intent the program started and runs its create and start command.
        Robolectric.buildService(RadioService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(waitFor { AprsSession.connLevel() == 2 })
        // A message with number "5" to DL1ABC-9.
        peer.sendMessage("DL1ABC-9", "hallo app", "5")
        assertTrue(waitFor { shows(ui.overlay, "DL2XYZ: hallo app") })
        ui.setTop(Top.APRS_MSG)
        ui.aprsMsgView.onReply("DL2XYZ")
        val t = st.aprsTemplates.first()
        // Picks the first APRS template from the quick menu as the reply text.
        find(ui.quickMenu, t)!!.performClick()
        // Returns the first line starting with start; on a 5 s silence it returns the last line
        // seen instead, or "" if none came.
        fun until(start: String): String { var l = ""; while (!l.startsWith(start)) l = heard.poll(5, TimeUnit.SECONDS) ?: break; return l }
        // APRS message format: addressee padded to nine characters, "DL2XYZ" plus three spaces,
        // then the text and "{" before the message number.
        assertTrue(until(":DL2XYZ   :$t{").isNotEmpty())
        // The incoming message is still unread while the list is open.
        assertEquals(1, AprsMessages.unreadCount())
        ui.setTop(Top.MAIN)                                          // leaving the list reads the messages
        assertEquals(0, AprsMessages.unreadCount())
        // the TG in the status, a manual position from the menu, a beacon at TX start, QRT at the exit
        st.aprsTgInComment = true; ui.onTgChanged(26); st.posLat = 50.0; st.posLon = 8.5
        ui.menu.host.applyManualPos()
        // 50.0° N, 8.5° E becomes 5000.00N/00830.00E: 8.5° is 8° 30.00'.
        assertTrue(until("=5000.00N/00830.00E").contains("TG26"))
        // Shifts the last beacon time 11,000 ms into the past before onTx(true), which the next
        // line expects to send a beacon.
        AprsSession::class.java.getDeclaredField("lastBeaconAt").run { isAccessible = true; setLong(AprsSession, getLong(AprsSession) - 11_000) }
        ui.onTx(true)
        assertTrue(until("=5000.00N/00830.00E").isNotEmpty())
        // 49.99999° gives 59.9994', which rounds to 60.00, so it is written as 50° 00.00';
        // likewise 8.99999° becomes 009° 00.00'.
        st.posLat = 49.99999; st.posLon = 8.99999; ui.menu.host.applyManualPos()   // minutes round up into the next degree
        assertTrue(until("=5000.00N/00900.00E").startsWith("=5000.00N/00900.00E"))
        ui.exitApp()
        // Exiting the app sends a QRT status.
        assertEquals(">QRT · JaYTrX-App, 73", until(">QRT"))
    }

    /** The program on the MMDVM master stand-in (with the AMBE server) and a peer station on it. */
    private fun dmrStart(wanted: (Int, Boolean) -> Boolean = { _, _ -> false },
                         starts: (Int) -> Unit = {}): Pair<UiManager, MmdvmClient> {
        // The master's password matches dmrPassword below.
        val master = MmdvmMasterStub("geheim").also { closing += it }
        val ambe = AmbeServerStub().also { closing += it }
        // DmrSession is global; this stops it and ends any private call in tearDown.
        closing += AutoCloseable { DmrSession.wanted = false; DmrSession.stop(); DmrSession.endPrivateByUser() }
        val ui = start {
            dmrEnabled = true; dmrProto = "MMDVM"; dmrHost = "127.0.0.1"; dmrPort = master.port; dmrId = 2620001
            // No hang time, so a call ends as soon as the stream does.
            dmrPassword = "geheim"; dmrFixedTg = 262; dmrHangSec = 0; dmrVocoderMd380 = false
            dmrAmbeHost = "127.0.0.1"; dmrAmbePort = ambe.port; md380FwUrl = ""
        }
        // The wait requires transmit permission too, not only the link being online.
        assertTrue(waitFor { DmrSession.isOnline && DmrSession.canTransmit })
        // Peer ID 2620002 next to the program's 2620001 on the same master.
        val peer = MmdvmClient("127.0.0.1", master.port, 2620002, "", "geheim", "DL0TST", "", 2, lat = 0.0, lon = 0.0,
            location = "", software = "", onState = { _, _ -> }, onCallStart = { _, dst, _, _ -> starts(dst) }, onAudio = {}, onCallEnd = { _, _ -> })
        // wanted decides which calls the peer takes; by default it takes none.
        peer.wants = wanted; peer.start(); closing += AutoCloseable { peer.stop() }
        assertTrue(waitFor { peer.state == DmrLink.State.ONLINE })
        return ui to peer
    }

    @Test fun dmrPrivateCallIn() {
        val (ui, peer) = dmrStart()
        val f = AmbeServerStub.frameOf(6000)
        // Calls the program's DMR ID directly: twelve packets of three frames, 60 ms apart.
        peer.txStart(2620001, false)
        repeat(12) { peer.txAudio(f + f + f); Thread.sleep(60) }
        peer.txEnd(2620001, false)
        assertTrue(waitFor { shows(ui.overlay, "DMR-EINZELRUF") })
        // The existing comment holds; ending the call returns netIsDmr to false.
        assertTrue(ui.netIsDmr())                                   // the private call holds the DMR side: PTT answers it
        ui.setTop(Top.MAIN)
        assertTrue(texts(ui.mainView).any { it.startsWith("DMR · ") })
        ui.mainView.onEndPrivateCall()
        assertFalse(ui.netIsDmr())
    }

    @Test fun dmrNetPickedInTheTgListTalksOnDmrWithRogerBeep() {
        val calls = LinkedBlockingQueue<Int>()
        // The peer takes every call; starts records the destination of each call it hears start.
        val (ui, peer) = dmrStart({ _, _ -> true }) { calls.add(it) }
        ui.setTop(Top.TGLIST)
        find(ui.tgView, "DMR")!!.performClick()
        assertTrue(ui.netIsDmr())
        ui.setTop(Top.MAIN)
        assertTrue(shows(ui.mainView, "TG 262"))
        ui.onPttDown()
        // The first call start is to 262, the profile's fixed TG.
        assertEquals(262, calls.poll(5, TimeUnit.SECONDS))
        assertTrue(waitFor { ui.txPeakDisp > 0 })                  // the TX meter follows the microphone
        ui.onPttUp()
        assertFalse(DmrSession.transmitting)
        // Releasing PTT plays TONE_PROP_PROMPT through the shadow tone generator.
        assertTrue(ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_PROP_PROMPT })
        // the peer on TG 262: its call (or ID) stands on the main screen while it is heard
        Thread.sleep(1500)
        val f = AmbeServerStub.frameOf(6000)
        Thread { peer.txStart(262, true); repeat(20) { peer.txAudio(f + f + f); Thread.sleep(60) }; peer.txEnd(262, true) }.start()
        assertTrue(waitFor { DmrSession.talker.isNotBlank() && shows(ui.mainView, DmrSession.talker) })
    }

    @Test fun dmrSmsFromTheMenuAndAnAnswerIn() {
        // The same setup on the Rewind protocol, without a hang time setting.
        val master = RewindMasterStub("geheim").also { closing += it }
        val ambe = AmbeServerStub().also { closing += it }
        closing += AutoCloseable { DmrSession.wanted = false; DmrSession.stop(); DmrSession.endPrivateByUser() }
        val ui = start {
            dmrEnabled = true; dmrProto = "REWIND"; dmrHost = "127.0.0.1"; dmrPort = master.port; dmrId = 2620001
            dmrPassword = "geheim"; dmrFixedTg = 262; dmrVocoderMd380 = false
            dmrAmbeHost = "127.0.0.1"; dmrAmbePort = ambe.port; md380FwUrl = ""
        }
        assertTrue(waitFor { DmrSession.isOnline })
        val peer = RewindClient("127.0.0.1", master.port, 2620002, "geheim", 262, true, { _, _ -> }, { _, _, _, _ -> }, {}, { _, _ -> })
        peer.wants = { _, _ -> true }; peer.start(); closing += AutoCloseable { peer.stop() }
        assertTrue(waitFor { peer.state == DmrLink.State.ONLINE })
        // Opens the menu, pushes the DMR SMS page and starts writing to ID 2620002.
        ui.menu.open(); ui.menu.push(ui.menu.dmrSmsPage()); ui.menu.smsWrite(2620002)
        edit(ui.keyboard)!!.setText("Hallo Peer"); ui.keyboard.confirm()
        // The own message must be in the history as sent and ok.
        assertTrue(waitFor(8000) { DmrSms.history().any { !it.incoming && it.ok && it.text == "Hallo Peer" } })
        waitFor(500) { false }                                      // the notices of the send are shown before the answer comes
        assertTrue(peer.sendText(2620001, "Antwort"))
        assertTrue(waitFor { shows(ui.overlay, "Antwort") })
    }

    /**
     * A second station as a full RadioController; its RadioUi only records the PRIVCALL lines it
     * receives.
     */
    @Test fun privateCallBothWays() {
        val ui = start()
        val said = LinkedBlockingQueue<String>()
        val b = de.telsalix.jaytrxpoc.RadioController("127.0.0.1", stationRefl.port, stationRefl.port, "DL2BBB", "kb", 26, "26",
            object : de.telsalix.jaytrxpoc.RadioUi {
                override fun onTalker(tg: Int, call: String, active: Boolean) {}
                override fun onQsy(tg: Int) {}
                override fun onTgChanged(tg: Int) {}
                override fun onTx(active: Boolean) {}
                override fun onVu(level: Int) {}
                override fun onPrivCall(text: String) { said.add(text) }
                override fun onTxAutoStop(reason: String) {}
                override fun onConnected(clientId: Int) {}
                override fun onDisconnected() {}
                override fun onBlocked(text: String) {}
                override fun onRxLevel(level: Int) {}
                override fun log(msg: String, level: String) {}
            })
        closing += AutoCloseable { b.disconnect() }
        b.connect()
        assertTrue(waitFor { stationRefl.clients().any { it.call == "DL2BBB" } })
        // ausgehend: es klingelt, die Gegenstelle nimmt an, wir legen auf
        ui.menu.host.startPrivateCall("DL2BBB")
        // Our invite reaches B as "invite" with our call.
        assertEquals("PRIVCALL invite DL1AAA", said.poll(5, TimeUnit.SECONDS))
        assertTrue(waitFor { ui.privCallWaitingFor == "DL2BBB" && shows(ui.overlay, "WARTE AUF TEILNEHMER") })
        b.setPrivateCallTo("DL1AAA")
        assertTrue(waitFor { ui.privateCallPeer == "DL2BBB" && ui.holdMode })
        ui.mainView.onEndPrivateCall()
        // Hanging up sends B "from" and then "end", in this order.
        assertEquals("PRIVCALL from DL1AAA", said.poll(5, TimeUnit.SECONDS))
        assertEquals("PRIVCALL end DL1AAA", said.poll(5, TimeUnit.SECONDS))
        assertTrue(ui.privateCallPeer.isEmpty() && !ui.holdMode)
        b.setPrivateCallTo("")
        // eingehend: Einladung, Annehmen, die Gegenstelle legt auf
        b.setPrivateCallTo("DL1AAA")
        // B calling us opens the incoming call view with B as pending inviter.
        assertTrue(waitFor { ui.pendingInviteFrom == "DL2BBB" && ui.incomingCall.isOpen() })
        ui.incomingCall.onAccept()
        assertTrue(waitFor { ui.privateCallPeer == "DL2BBB" })
        b.setPrivateCallTo("")
        assertTrue(waitFor { ui.privateCallPeer.isEmpty() && shows(ui.overlay, "Einzelruf beendet") })
        // The reflector's own record for DL1AAA has no private call target left.
        assertEquals("", stationRefl.clients().first { it.call == "DL1AAA" }.privCallTo)
    }

    @Test fun sstvPictureIn() {
        // Clears SstvSession's stored app before init, so init runs on this test's application.
        SstvSession::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
        SstvSession.init(app); SstvSession.items.clear(); SstvSession.enabled = true
        val ui = start()
        ui.qsyTo(SstvSession.TG)
        assertTrue(waitFor { ui.activeTg == SstvSession.TG })
        val m = SstvModes.named("Robot 36")!!
        // Encodes a width×height×3 byte picture with the pattern it % 255.
        val e = SstvEncoder.create(m, ByteArray(m.width * m.height * 3) { (it % 255).toByte() })!!
        val pcm = ShortArray(e.total.toInt()).also { e.read(it); e.release() }
        // Marks DL2BBB talking on the SSTV TG directly, without the reflector.
        ui.onTalker(SstvSession.TG, "DL2BBB", true)
        assertTrue(waitFor { ui.rxCall == "DL2BBB" })
        (0 until pcm.size / 320).forEach { SstvSession.feed(pcm.copyOfRange(it * 320, it * 320 + 320)) }
        ui.onTalker(SstvSession.TG, "DL2BBB", false)
        assertTrue(waitFor(15000) { SstvSession.items.any { it.call == "DL2BBB" && it.mode == "Robot 36" } })
        ui.setTop(Top.SSTV)
        assertTrue(shows(ui.sstvView, "DL2BBB"))
        // Takes SSTV off its TG again at the end.
        SstvSession.setOnTg(false)
    }
}
