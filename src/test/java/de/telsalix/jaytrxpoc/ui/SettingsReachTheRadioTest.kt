package de.telsalix.jaytrxpoc.ui

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.view.KeyEvent
import android.view.View
import de.telsalix.jaytrxpoc.endMain
import de.telsalix.jaytrxpoc.startMain
import de.telsalix.jaytrxpoc.AprsSession
import de.telsalix.jaytrxpoc.MainActivity
import de.telsalix.jaytrxpoc.RadioService
import de.telsalix.jaytrxpoc.RadioSession
import de.telsalix.jaytrxpoc.data.AppState
import de.telsalix.jaytrxpoc.data.AprsMessages
import de.telsalix.jaytrxpoc.data.AprsStore
import de.telsalix.jaytrxpoc.data.CallNames
import de.telsalix.jaytrxpoc.data.ChatCrypto
import de.telsalix.jaytrxpoc.data.NetworkProfile
import de.telsalix.jaytrxpoc.data.PositionSource
import de.telsalix.jaytrxpoc.dmr.DmrSession
import de.telsalix.jaytrxpoc.find
import de.telsalix.jaytrxpoc.idleUntil
import de.telsalix.jaytrxpoc.net.AprsIsClient
import de.telsalix.jaytrxpoc.net.MqttHandler
import de.telsalix.jaytrxpoc.stubs.AmbeServerStub
import de.telsalix.jaytrxpoc.stubs.AprsIsStandin
import de.telsalix.jaytrxpoc.stubs.FmReflector
import de.telsalix.jaytrxpoc.stubs.HttpsStandin
import de.telsalix.jaytrxpoc.stubs.MmdvmMasterStub
import de.telsalix.jaytrxpoc.stubs.MosquittoBroker
import de.telsalix.jaytrxpoc.texts
import de.telsalix.jaytrxpoc.ui.UiManager.Top
import org.eclipse.paho.client.mqttv3.IMqttMessageListener
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Settings of the setup menu that reach the running radio: notices, names, DMR rows, APRS, chat. */
@RunWith(RobolectricTestRunner::class)
class SettingsReachTheRadioTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val st get() = AppState.get(app)
    private val closing = ArrayList<AutoCloseable>()

    @Before fun setUp() {
        AppState::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
    }

    @After fun tearDown() {
        endMain()
        RadioSession.controller?.disconnect(); RadioSession.controller = null
        closing.reversed().forEach { runCatching { it.close() } }
        for (c in listOf(de.telsalix.jaytrxpoc.hw.DialLink::class.java, de.telsalix.jaytrxpoc.hw.CubeLink::class.java))
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun waitFor(ms: Long = 8000, cond: () -> Boolean) = idleUntil(ms, cond)
    private fun start(): ActivityController<MainActivity> = startMain()

    /** Taps the menu row labelled [label]. */
    private fun tap(menu: View, label: String) {
        var v: View = find(menu, label)!!
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    /** The first line in [q] that starts with [prefix], or null. */
    private fun first(q: LinkedBlockingQueue<String>, prefix: String): String? {
        while (true) { val l = q.poll(8, TimeUnit.SECONDS) ?: return null; if (l.startsWith(prefix)) return l }
    }

    /** The program as DL1ABC-9 at 50.1/8.6 with its radio service, on the APRS-IS stand-in; the peer DL2XYZ hears around there. */
    private fun aprsUp(enabled: Boolean, heard: LinkedBlockingQueue<String> = LinkedBlockingQueue()): Pair<ActivityController<MainActivity>, AprsIsClient> {
        val server = AprsIsStandin(); closing += AutoCloseable { server.close() }
        st.active!!.call = "DL1ABC"; st.aprsSsid = 9; st.aprsEnabled = enabled; st.aprsRxEnabled = true; st.aprsRadiusKm = 25
        st.aprsSmartBeacon = false; st.posSource = PositionSource.MANUAL; st.posLat = 50.1; st.posLon = 8.6; st.save()
        val peer = AprsIsClient(listOf("euro.aprs2.net"), 14580, "DL2XYZ", AprsIsClient.passcode("DL2XYZ")) {}
        peer.filter = "r/50.1/8.6/50"; peer.onPacket = { heard.add(it) }; peer.start()
        closing += AutoCloseable { AprsSession.stop(); peer.close() }
        assertTrue(waitFor { peer.verified })                       // its filter is in before the app beacons
        val c = start()
        Robolectric.buildService(RadioService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(waitFor { peer.verified && (!enabled || AprsSession.connLevel() == 2) })
        // the app's first beacon came through, so its filter line, sent before it, is in too
        if (enabled) assertTrue(waitFor { heard.any { it.startsWith("DL1ABC-9>") } })
        return c to peer
    }

    /** Item 7: in the background a private call, a direct chat message and an APRS message each post a notice, as set. */
    @Test fun backgroundNoticesForPrivateCallChatAndAprsMessage() {
        AprsMessages.clearAll()
        val (c, peer) = aprsUp(true)
        val ui = c.get().ui
        c.pause()
        ui.onPrivCall("PRIVCALL invite DL3CCC")
        ui.onChatRaw("${MqttHandler.CHAT_DIRECT}/DL1ABC", ChatCrypto.encrypt(
            JSONObject().put("msg_id", "n1").put("from", "DL2XYZ").put("text", "bist du da?").toString()))
        assertTrue(peer.sendMessage("DL1ABC-9", "hallo app", "7"))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun shown() = nm.allNotifications.map { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)} ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" }
        assertTrue(waitFor { shown().containsAll(listOf("📞 Einzelruf DL3CCC", "💬 DL2XYZ bist du da?", "✉ APRS DL2XYZ hallo app")) })
        st.notifyPrivCall = false                                   // switched off: no notice
        ui.onPrivCall("PRIVCALL invite DL4DDD"); waitFor(300) { false }
        assertFalse(shown().any { it.contains("DL4DDD") })
    }

    /** Item 8: the first names of name.txt on the dashboard host are loaded at start and shown with the call. */
    @Test fun firstNamesFromTheNetworkAtStart() {
        HttpsStandin.start()
        @Suppress("UNCHECKED_CAST")   // an earlier test of this process may have loaded the list
        (CallNames::class.java.getDeclaredField("names").apply { isAccessible = true }.get(null) as MutableMap<String, String>).remove("DK2XY")
        val ui = start().get().ui
        assertTrue(waitFor { CallNames.firstName("DK2XY") == "Sabine" })
        ui.setTop(Top.LASTHEARD)
        ui.onTalker(26, "DK2XY", true)
        assertTrue(waitFor { texts(ui.heardView).any { it.startsWith("Sabine") } })
    }

    /** Item 9: the DMR page tells the refused login and the vocoder; the MD-380 status tells whether it is set up. */
    @Test fun dmrPageShowsTheRefusedLoginTheVocoderAndTheMd380State() {
        val master = MmdvmMasterStub("geheim").also { closing += it }
        val ambe = AmbeServerStub().also { closing += it }
        closing += AutoCloseable { DmrSession.wanted = false; DmrSession.stop() }
        st.dmrProto = "MMDVM"; st.dmrHost = "127.0.0.1"; st.dmrPort = master.port; st.dmrId = 2620001; st.dmrPassword = "falsch"
        st.dmrVocoderMd380 = false; st.dmrAmbeHost = "127.0.0.1"; st.dmrAmbePort = ambe.port; st.md380FwUrl = ""; st.save()
        val m = start().get().ui.menu
        m.open(); m.push(m.dmrPage())
        tap(m, "DMR aktiv")
        assertTrue(waitFor { m.host.dmrStatus().contains("NAK") && DmrSession.vocoderInfo.startsWith("AMBE") })
        m.back(); m.push(m.dmrPage())
        val rows = texts(m)
        assertTrue(rows.contains("Anmeldung abgelehnt (NAK) — Passwort/Kennung pruefen"))
        assertTrue(rows.contains("AMBE-Server 127.0.0.1:${ambe.port}"))
        m.push(m.vocoderPage())
        find(find(m, "Backend")!!.parent.parent as View, "+")!!.performClick()   // MD-380, not set up in this install
        assertTrue(texts(m).contains("nicht eingerichtet"))
    }

    /** Item 10: APRS on, a new SSID and APRS off act on the running session; the messages screen shows its connection. */
    @Test fun aprsMenuChangesReachTheRunningSession() {
        val heard = LinkedBlockingQueue<String>()
        val (c, _) = aprsUp(false, heard)
        val ui = c.get().ui
        val m = ui.menu
        m.open(); m.push(m.aprsPage())
        tap(m, "APRS senden")
        assertNotNull(first(heard, "DL1ABC-9>"))                    // logged in, first beacon
        find(find(m, "SSID")!!.parent.parent as View, "+")!!.performClick()
        c.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        c.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        assertFalse(m.isOpen)
        assertNotNull(first(heard, "DL1ABC-10>"))                   // the new SSID when the menu closes
        assertTrue(waitFor { AprsSession.connLevel() == 2 })
        ui.setTop(Top.APRS_MSG)
        assertTrue(texts(ui.aprsMsgView).any { it.startsWith("✓ ") })
        m.open(); m.push(m.aprsPage())
        tap(m, "APRS senden")
        assertTrue(waitFor { !AprsSession.canSend() })              // logged out
    }

    /** Item 11: a car's course/speed is no weather; a weather station (symbol _) keeps its weather. */
    @Test fun aMovingStationIsNoWeatherStation() {
        AprsStore.clear()
        val (c, peer) = aprsUp(true)
        assertTrue(peer.sendBeacon("!5006.50N/00836.50E>045/036 unterwegs"))
        assertTrue(peer.sendLine("DL3WX>APRS,TCPIP*:!5006.00N/00837.00E_090/005g010t068h50b10132"))
        assertTrue(waitFor { AprsStore.count() == 2 })
        val ui = c.get().ui
        ui.setTop(Top.APRS)
        val rows = texts(ui.aprsView)
        assertTrue(rows.contains("045/036 unterwegs"))
        assertTrue(rows.any { it.contains("°C") })
    }

    /** Item 12: the conversation picker lists the other chat users, not the own call. */
    @Test fun chatPickerLeavesOutTheOwnCall() {
        closing += MosquittoBroker()
        val refl = FmReflector(mapOf("DL1AAA" to "ka")).also { closing += it }
        st.profiles.clear()
        st.profiles += NetworkProfile("Test", "127.0.0.1", refl.port, refl.port, "DL1AAA", "ka", 26, "26", liveServerKey = "svx.greenwave.org.ua")
        st.chatEnabled = true; st.autoConnect = true; st.save()
        val own = LinkedBlockingQueue<String>()
        val peer = MqttClient("tcp://127.0.0.1:1883", "DL2XYZ", MemoryPersistence()).apply {
            connect(); subscribe("${MqttHandler.CHAT_PRESENCE}/DL1AAA", IMqttMessageListener { _, msg -> own.add(String(msg.payload)) })
        }
        closing += AutoCloseable { peer.disconnect(); peer.close() }
        val ui = start().get().ui
        assertNotNull(own.poll(8, TimeUnit.SECONDS))                // the own retained presence is out
        peer.publish("${MqttHandler.CHAT_PRESENCE}/DL2XYZ", """{"status":"online","chat":true}""".toByteArray(), 0, true)
        assertTrue(waitFor { "DL2XYZ" in ui.chatUsers }); waitFor(300) { false }
        ui.setTop(Top.CHAT)
        find(ui.chatView, "👤+")!!.performClick()
        val rows = texts(ui.chatView)
        assertTrue(rows.contains("✉ DL2XYZ"))
        assertFalse(rows.contains("✉ DL1AAA"))
    }
}
