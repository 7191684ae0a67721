/*
 * Robolectric tests that open setup menu pages from a touch-layout MainActivity and check what
 * their rows do through AppState, MenuHost's accessors, started intents and stub servers. pick()
 * pushes a page, points the selection at a label and calls ok(). waitFor() keeps running the main
 * looper until results from background work appear. restart() drops the AppState singleton before
 * a new start, so the settings come back from storage; tests use it to prove a choice is kept.
 * SessionSpy records the media session's title and callback in static fields for the PTT test.
 */
package de.telsalix.jaytrxpoc.ui

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.provider.Settings
import android.view.KeyEvent
import com.sun.net.httpserver.HttpServer
import de.telsalix.jaytrxpoc.endMain
import de.telsalix.jaytrxpoc.startMain
import de.telsalix.jaytrxpoc.MainActivity
import de.telsalix.jaytrxpoc.PoolSpy
import de.telsalix.jaytrxpoc.Speaker
import de.telsalix.jaytrxpoc.R
import de.telsalix.jaytrxpoc.edit
import de.telsalix.jaytrxpoc.data.AppState
import de.telsalix.jaytrxpoc.hw.BtKeys
import de.telsalix.jaytrxpoc.hw.PocKeys
import de.telsalix.jaytrxpoc.stubs.AmbeServerStub
import de.telsalix.jaytrxpoc.stubs.HttpsStandin
import de.telsalix.jaytrxpoc.ui.menu.Page
import de.telsalix.jaytrxpoc.ui.menu.SetupMenu
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaSession
import java.net.InetSocketAddress

/** The setup menu's pages, opened from MainActivity, drive the parts UiManager joins to MenuHost. */
@RunWith(RobolectricTestRunner::class)
class MenuHostTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val st get() = AppState.get(app)

    @Before fun setUp() {
        // Each test starts from freshly loaded settings.
        restartState()
        // Every test here uses the touch layout.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
    }

    @After fun tearDown() {
        endMain()
        // Clears the static DialLink and CubeLink instances so the next test builds its own.
        for (c in listOf(de.telsalix.jaytrxpoc.hw.DialLink::class.java, de.telsalix.jaytrxpoc.hw.CubeLink::class.java))
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** AppState is one per process: dropping it makes the next start read the saved settings. */
    private fun restartState() = AppState::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    private fun start(): MainActivity = startMain().get()
    private fun restart(): MainActivity { restartState(); return start() }

    /** Opens [page] from the open menu and selects the row labelled [label]. */
    private fun SetupMenu.pick(label: String, page: Page? = null) {
        if (!isOpen) open()
        page?.let { push(it) }
        // indexOfFirst returns −1 for a missing label, and the assert reports that label. When a
        // label appears twice, the first row wins.
        selStack[selStack.size - 1] = pages.last().build().indexOfFirst { it.label == label }.also { assertTrue(label, it >= 0) }
        ok()
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        // A 15 s deadline. Each round sleeps 50 ms, then runs the tasks posted to the main looper,
        // so results handed over from other threads get applied.
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            assertTrue(what, System.currentTimeMillis() < end)
            Thread.sleep(50); ShadowLooper.idleMainLooper()
        }
    }

    @Test fun dmrServerListLoadAndPick() {
        HttpsStandin.start()
        val m = start().ui.menu
        m.pick("Liste laden", m.dmrServerPage())
        waitFor("host list shown") { de.telsalix.jaytrxpoc.find(m, "BM") != null }   // ok() acts on the rows drawn
        assertEquals("BM", m.host.dmrHostGroups().first())
        // Picking the group shows its hosts; picking one stores its host and sets the protocol to
        // REWIND.
        m.pick("BM", null)
        val h = m.host.dmrHostsOf("BM").first()
        m.pick(h.label)
        assertEquals(h.host, st.dmrHost)
        assertEquals("REWIND", st.dmrProto)
        // A restart reloads the settings from storage.
        restart()
        assertEquals(h.host, st.dmrHost)                       // kept over the restart
    }

    @Test fun vocoderAmbeTestAndMd380SetupFromTheirServers() {
        // use() closes the AMBE stub at the end of the block.
        AmbeServerStub().use { ambe ->
            st.dmrVocoderMd380 = false; st.dmrAmbeHost = "127.0.0.1"; st.dmrAmbePort = ambe.port; st.save()
            val a = start()
            val m = a.ui.menu
            m.pick("Verbindung prüfen", m.vocoderPage())
            // The check runs off the main thread; its status starts with "ok" once the stub has
            // answered.
            waitFor("AMBE answer") { m.host.ambeStatus().startsWith("ok") }
        }
        // MD-380: the plugin, firmware and SRAM image come from the configured source.
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 5).apply {
            // Every path answers 200 with the same 4 bytes, so every download made during setup
            // gets a body.
            createContext("/") { ex -> ex.sendResponseHeaders(200, 4); ex.responseBody.use { it.write(byteArrayOf(1, 2, 3, 4)) } }
            start()
        }
        try {
            // The firmware URL points at this local server.
            st.dmrVocoderMd380 = true; st.md380FwUrl = "http://127.0.0.1:${srv.address.port}/fw"; st.save()
            val m = restart().ui.menu
            assertFalse(m.host.md380Ready())
            m.pick("Einrichten", m.vocoderPage())
            // The confirmation row that starts the setup.
            m.pick("Verstanden – einrichten")
            waitFor("MD-380 set up") { m.host.md380Status() == "fertig eingerichtet" }
            assertTrue(st.md380FwAccepted)
            // After another restart, MD-380 is ready, so the setup result was saved.
            assertTrue(restart().ui.menu.host.md380Ready())
        } finally { srv.stop(0) }
    }

    @Test fun learnedPttKeyDrivesThePttAndHoldsOverARestart() {
        val a = start()
        // The learn row closes the menu and waits for the next key.
        a.ui.menu.pick("PTT-Taste (HW)", a.ui.menu.controlPage())
        assertFalse(a.ui.menu.isOpen)
        // The next key down is taken as the new PTT key.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, 261))
        assertEquals(261, PocKeys.PTT_KEY)
        // Overwritten in memory only, so the restart has to bring back 261 from the saved setting.
        PocKeys.PTT_KEY = 132
        val m = restart().ui.menu
        assertEquals(261, PocKeys.PTT_KEY)
        // Deleting gives PTT_KEY 132 again and saves 0 as the key code.
        m.pick("PTT-Taste löschen", m.controlPage())
        assertEquals(132, PocKeys.PTT_KEY)
        assertEquals(0, st.pttKeyCode)
    }

    @Config(shadows = [PoolSpy::class, SessionSpy::class])
    @Test fun pttFromTheLauncherSymbolTheHeadsetKeyAndInTheBackground() {
        // PTT tone 1 makes every keying audible as a playback counted by keyed().
        st.pttTone = 1; st.btCarInfo = true; st.save()
        val c = startMain()
        val m = c.get().ui.menu
        // keyed() counts playbacks of the PTT sound over every sound pool PoolSpy recorded; each
        // keying adds one.
        fun keyed() = PoolSpy.made.sumOf { it.getResourcePlaybacks(R.raw.ptt_motorola).size }
        m.pick("Symbol „JaYTrX PTT“", m.controlPage())
        val alias = ComponentName(app, MainActivity.PTT_LAUNCHER)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(alias))
        // Starting through the enabled launcher alias keys once.
        c.newIntent(Intent(Intent.ACTION_MAIN).setComponent(alias))
        assertEquals(1, keyed())
        m.pick("BT-Taste = PTT", m.audioPage())
        // With BT-Taste = PTT, the headset hook key sent to the media session is consumed and
        // keys.
        assertTrue(c.get().ui.mediaKeys.onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))))
        assertEquals(2, keyed())
        m.pick("PTT im Hintergrund", m.controlPage())
        // While the activity is paused, a BtKeys press plays no tone; after resume, one does.
        c.pause()
        BtKeys.handler!!(true)
        assertEquals(2, keyed())
        c.resume()
        BtKeys.handler!!(true)
        assertEquals(3, keyed())
        // A TG change and a talker start put the talker's call into the media metadata title.
        c.get().ui.onTgChanged(26); c.get().ui.onTalker(26, "DL2BBB", true)
        ShadowLooper.idleMainLooper()
        assertEquals("DL2BBB", SessionSpy.title)
        // "BT-Taste = PTT" holds over a restart: the new session's media button keys at once.
        m.closeMenu(); restart(); ShadowLooper.idleMainLooper()
        // The callback here belongs to the session the restarted activity set up, recorded by
        // SessionSpy.
        assertEquals(true, SessionSpy.callback?.onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))))
        assertEquals(4, keyed())
    }

    @Config(shadows = [Speaker::class])
    @Test fun testToneAndTheCwTalkerStopTonePreviewSound() {
        st.rxEndTone = 3; st.rxEndCw = "K"; st.save()
        val m = start().ui.menu
        // A thread-safe list, since tones may be played off the test thread.
        val played = java.util.concurrent.CopyOnWriteArrayList<Int>().also { Speaker.played = it }
        m.pick("▸ Testton", m.audioPage())
        waitFor("test tone") { played.any { it in 5000..5400 } }          // 1 kHz at 0.16 of full scale
        m.pick("Talker-Stop-Ton", m.controlPage())
        waitFor("cw") { played.any { it in 6000..6400 } }                 // the CW "K" at the ring level
    }

    @Test fun bluetoothPttDeviceAndLearnedKeyAreKeptAndForgotten() {
        val m = start().ui.menu
        // Connects as if a scan result row had been picked, which adds the device to the saved
        // list.
        m.host.btConnect("AA:BB:CC:DD:EE:01", "Taster")       // a row of the scan results
        m.pick("Kamera-Auslöser / BT-Taste", m.blePttPage())
        BtKeys.learning!!("Cam", KeyEvent.KEYCODE_CAMERA)     // the next key of an external device
        ShadowLooper.idleMainLooper()
        // Cleared in memory, so the restart has to restore the learned code from storage.
        BtKeys.code = 0
        val r = restart().ui.menu
        assertEquals(KeyEvent.KEYCODE_CAMERA, BtKeys.code)
        r.pick("Taster", r.blePttPage())
        // Forgetting the device empties the saved device list.
        r.pick("Vergessen & abmelden")
        assertTrue(st.bleDevices().isEmpty())
    }

    @Test fun audioSettingReachesTheControllerAndSurvivesARestart() {
        // The active profile points at loopback for the connect.
        st.active!!.host = "127.0.0.1"; st.save()
        val a = start()
        a.ui.connect()
        st.micGain = 12; st.jitterMs = 100; st.save()
        // applyAudio passes the new mic gain to the running controller.
        a.ui.menu.host.applyAudio()
        assertEquals(12, a.ui.controller!!.micGainDb)
        a.ui.disconnect()
        val b = restart()
        b.ui.connect()
        // The jitter value saved earlier takes effect on the next connect after a restart.
        assertEquals(100, b.ui.controller!!.jitterMs)
        b.ui.disconnect()
    }

    @Test fun updateCheckOffersTheNewVersionAndItsInstall() {
        HttpsStandin.start()
        val a = start()
        val m = a.ui.menu
        waitFor("start check") { a.ui.pendingUpdateName.isNotBlank() }; a.ui.pendingUpdateName = ""   // the check at start came first
        m.pick("Auf Updates prüfen")
        waitFor("update found") { m.host.updateInfo() == "1.0.99.87" }
        m.pick("▸ Update installieren")                       // the stand-in has no APK: the download fails
        // updateBusy drops once the failed download has ended.
        waitFor("download failed") { !a.ui.updateBusy }
        assertTrue(texts(a.ui.overlay).contains("Download fehlgeschlagen"))
    }

    /**
     * Collects the text of every TextView below [v], depth first, including subclasses such as
     * buttons and edit fields.
     */
    private fun texts(v: android.view.View): List<String> = when (v) {
        is android.widget.TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun ownAprsSymbolFromThePickerHoldsAndExitEndsTheApp() {
        val a = start()
        val m = a.ui.menu
        val before = st.aprsSymTable to st.aprsSymCode
        m.pick("Symbol · Eigenes", m.aprsPage())
        assertTrue(a.ui.symbolPicker.isOpen)
        // One step right in the picker and OK choose a symbol other than the current one.
        a.ui.symbolPicker.nav(KeyEvent.KEYCODE_DPAD_RIGHT); a.ui.symbolPicker.ok()
        val picked = st.aprsSymTable to st.aprsSymCode
        assertTrue(picked != before)
        val b = restart()
        assertEquals(picked, st.aprsSymTable to st.aprsSymCode)
        // The exit row finishes the activity.
        b.ui.menu.open(); b.ui.menu.pick("App beenden")
        assertTrue(b.isFinishing)
    }

    @Test fun debugLogIsSharedAndSentWithTheReportAndCleared() {
        HttpsStandin.start()
        val a = start()
        val m = a.ui.menu
        de.telsalix.jaytrxpoc.DebugLog.log("Probe 4711")
        m.pick("▸ Herunterladen / Teilen", m.debugLogPage())
        // The category row and the description row take their input before sending; the
        // description row opens the keyboard.
        m.pick("Kategorie")
        m.pick("Beschreibung (0/50 Zeichen)")
        // Writes the text straight into the keyboard's edit field, then confirms it.
        edit(a.ui.keyboard)!!.setText("Nach dem Wechsel der TG bleibt der Ton weg, bis ich neu verbinde.")
        a.ui.keyboard.confirm()
        // The page's last row shares. The started activity carries the actual send intent in
        // EXTRA_INTENT, as a chooser does.
        m.pick(m.pages.last().build().last().label)
        val sent = shadowOf(a).nextStartedActivity.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        val text = sent.getStringExtra(android.content.Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("Nach dem Wechsel") && text.contains("Probe 4711"))
        // Back to the parent page, then to the page that sends to the developer.
        m.back(); m.pick("▸ An Entwickler senden")
        m.pick(m.pages.last().build().last().label)          // category and text are kept
        waitFor("sent") { HttpsStandin.debugLogs.any { it.contains("# Bemerkung: [") && it.contains("Probe 4711") } }
        waitFor("notice") { texts(a.ui.overlay).any { it.startsWith("gesendet") } }
        // Clearing removes the probe line from the debug log.
        m.back(); m.pick("Leeren")
        assertFalse(m.host.debugLog().any { it.contains("Probe 4711") })
    }

    @Test fun powerAndStoragePagesOpenTheSystemSettings() {
        val a = start()
        val m = a.ui.menu
        m.pick("▸ Jetzt ausnehmen", m.powerPage())
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).nextStartedActivity.action)
        m.pick("Autostart / Akku (Hersteller)")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        // The backup page's grant row (its storage check has no storage volume under Robolectric).
        m.host.requestStorage()
        // requestStorage opens the system page for all-files access.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(a).nextStartedActivity.action)
    }
}

/** Keeps the title that the program shows on the car radio through its media session, and the session's callback. */
@Implements(MediaSession::class)
class SessionSpy : ShadowMediaSession() {
    /**
     * Stores the title, or null when the metadata is null.
     */
    @Implementation fun setMetadata(m: MediaMetadata?) { title = m?.getString(MediaMetadata.METADATA_KEY_TITLE) }
    @Implementation fun setCallback(cb: MediaSession.Callback?, h: android.os.Handler?) { callback = cb }
    /**
     * Static, so the test can read them after a restart creates a new session; they are not reset
     * between tests.
     */
    companion object { var title: String? = null; var callback: MediaSession.Callback? = null }
}
