/*
 * These tests start the main activity and change settings the way a user does: by opening a
 * setup-menu page and tapping a row. Each test then checks the part that uses the setting, such as
 * the PTT layout, map tiles, remembered volume, audio ducking, the live scanner, data saving and
 * the signal bar. Before each test the cached AppState instance is cleared, so each test starts
 * from newly loaded settings. Servers and clients a test opens are registered in `closing` and
 * shut in reverse order after the activity has ended.
 */
package de.telsalix.jaytrxpoc.ui

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import de.telsalix.jaytrxpoc.endMain
import de.telsalix.jaytrxpoc.startMain
import de.telsalix.jaytrxpoc.MainActivity
import de.telsalix.jaytrxpoc.RadioSession
import de.telsalix.jaytrxpoc.audio.AudioDuck
import de.telsalix.jaytrxpoc.data.AppState
import de.telsalix.jaytrxpoc.data.NetworkProfile
import de.telsalix.jaytrxpoc.data.PositionSource
import de.telsalix.jaytrxpoc.find
import de.telsalix.jaytrxpoc.hw.PocKeys
import de.telsalix.jaytrxpoc.net.NetSignal
import de.telsalix.jaytrxpoc.idleUntil
import de.telsalix.jaytrxpoc.stubs.FmReflector
import de.telsalix.jaytrxpoc.stubs.HttpsStandin
import de.telsalix.jaytrxpoc.stubs.MosquittoBroker
import de.telsalix.jaytrxpoc.ui.UiManager.Top
import de.telsalix.jaytrxpoc.ui.menu.Page
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Settings of the setup menu, changed by tapping their rows, act on the parts that use them. */
@RunWith(RobolectricTestRunner::class)
class SettingsTakeEffectTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val st get() = AppState.get(app)
    /**
     * These are getters, so each use re-reads the application and AppState; after the instance is
     * reset, `st` reaches the new object.
     */
    private val am get() = app.getSystemService(AudioManager::class.java)!!
    /**
     * Resources are added in the order they are opened and closed newest first. A failure in one
     * close is swallowed so the rest still close.
     */
    private val closing = ArrayList<AutoCloseable>()

    @Before fun setUp() {
        // Clearing AppState's private static `instance` by reflection stops one test's settings
        // object from leaking into the next.
        AppState::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        AudioDuck.release()
    }

    @After fun tearDown() {
        endMain()
        RadioSession.controller?.disconnect(); RadioSession.controller = null
        closing.reversed().forEach { runCatching { it.close() } }
        // AudioDuck is switched back on for the next test whatever the ducking test changed.
        AudioDuck.enabled = true
        for (c in listOf(de.telsalix.jaytrxpoc.hw.DialLink::class.java, de.telsalix.jaytrxpoc.hw.CubeLink::class.java))
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * This waits up to 6 s for the condition by default.
     */
    private fun waitFor(ms: Long = 6000, cond: () -> Boolean) = idleUntil(ms, cond)

    /** Opens [page] of the menu and taps the row labelled [label]. */
    private fun tap(ui: UiManager, page: UiManager.() -> Page, label: String) {
        // The page is built by a lambda with the UiManager as receiver, so each test names its
        // page as `menu.xxxPage()`.
        ui.menu.open(); ui.menu.push(ui.page())
        // The `!!` makes a missing label fail at once. The loop below climbs to the row that owns
        // the click listener.
        var row: View = find(ui.menu, label)!!
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
    }

    /** The program connected to the reflector stand-in as DL1AAA; [live] = with the tcp live server (mosquitto). */
    private fun connected(live: Boolean = false): MainActivity {
        val refl = FmReflector(mapOf("DL1AAA" to "ka")).also { closing += it }
        st.profiles.clear()
        st.profiles += NetworkProfile("Test", "127.0.0.1", refl.port, refl.port, "DL1AAA", "ka", 26, "26",
            liveServerKey = if (live) "svx.greenwave.org.ua" else "")
        st.autoConnect = true; st.save()
        val a = startMain().get()
        // This returns only once the UI reports online, so the callers start from a connected
        // radio.
        assertTrue(waitFor { a.ui.online })
        return a
    }

    @Config(qualifiers = "land")
    @Test fun pttStyleFloatsThePttOrMakesItABarAtTheChosenEdge() {
        st.floatPttSize = 150; st.save()
        val c = startMain()
        tap(c.get().ui, { menu.controlPage() }, "PTT-Stil")          // Standard → Schwebend
        // The activity is recreated after each tap, and the PTT is read from the new instance.
        c.recreate()
        var ptt = c.get().ui.touch.ptt
        assertSame(c.get().ui.root, ptt.parent)
        assertFalse(ptt.barShape)
        // A float size of 150 must become a width of `Theme.px(150)`.
        assertEquals(Theme.px(150), ptt.layoutParams.width)
        tap(c.get().ui, { menu.controlPage() }, "PTT-Stil")          // → Balken am Rand, rechts
        c.recreate()
        ptt = c.get().ui.touch.ptt
        assertTrue(ptt.barShape)
        assertEquals(Gravity.END, (ptt.layoutParams as FrameLayout.LayoutParams).gravity)
        // Tapping again moves the bar from END to START.
        tap(c.get().ui, { menu.controlPage() }, "Balken-Seite")
        c.recreate()
        assertEquals(Gravity.START, (c.get().ui.touch.ptt.layoutParams as FrameLayout.LayoutParams).gravity)
    }

    @Test fun mapBackgroundDrawsTheServedTiles() {
        HttpsStandin.start()
        st.aprsEnabled = true; st.posSource = PositionSource.MANUAL; st.posLat = 50.1; st.posLon = 8.6; st.save()
        val ui = startMain().get().ui
        tap(ui, { menu.aprsPage() }, "Karte: Hintergrund")
        ui.menu.closeMenu()
        ui.setTop(Top.APRS_MAP)
        val v = ui.mapView
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 480, 640)
        // This draws the map into a 480×640 bitmap. The shadow canvas description lists every
        // bitmap drawn, which is how loaded tiles show up.
        fun drawn() = Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)).also { v.draw(it) }.let { shadowOf(it).description }
        // Tiles arrive asynchronously, so the test waits up to 10 s for a drawn bitmap.
        assertTrue(waitFor(10000) { drawn().contains("Bitmap for") })
    }

    @Test fun rememberedVolumeComesBackAtTheNextStart() {
        val c = startMain(); val a = c.get()
        a.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        tap(a.ui, { menu.audioPage() }, "Lautstärke merken")
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0); c.destroy()        // closing keeps the volume of then
        // At the next start the volume must come back as 5: not 3, which was set when the setting
        // was switched on, and not 1, which was set after closing.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        // Resetting the instance makes the second start load the saved settings instead of reusing
        // the first start's object.
        AppState::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val b = startMain().get()
        assertEquals(5, b.getSystemService(AudioManager::class.java)!!.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test fun otherAppsAreDuckedOnlyWithTheSetting() {
        val a = connected()
        fun ptt(down: Boolean) {
            a.dispatchKeyEvent(KeyEvent(if (down) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, PocKeys.PTT_KEY))
            // This waits until the transmit state follows the key.
            assertTrue(waitFor { a.ui.txActive == down })
        }
        ptt(true)
        // The first transmission, with the default setting, must request audio focus.
        val ducked = shadowOf(am).lastAudioFocusRequest
        assertNotNull(ducked)
        ptt(false)
        tap(a.ui, { menu.audioPage() }, "Andere Apps leiser")
        ptt(true)
        // After the setting is tapped, a second transmission must leave the same request object as
        // the last one, meaning no new focus request was made.
        assertSame(ducked, shadowOf(am).lastAudioFocusRequest)
        ptt(false)
    }

    @Test fun liveScannerFollowsATalkerHoldsItForTheDwellAndPttStopsIt() {
        closing += MosquittoBroker()
        val server = MqttClient("tcp://127.0.0.1:1883", "server", MemoryPersistence()).apply { connect() }
        closing += AutoCloseable { server.disconnect(); server.close() }
        // The dwell is 1 s, and TG 95 is added to the skip list.
        st.liveDwellSec = 1; st.liveSkip += 95
        val a = connected(live = true)
        fun talker(tg: Int, start: Boolean = true) = server.publish("/server/statethr/1",
            """{"talk":"${if (start) "start" else "stop"}","call":"DL2BBB","tg":"$tg","time":"12:00"}""".toByteArray(), 0, false)
        assertTrue(waitFor { a.ui.mqtt.isConnected() })
        a.ui.setTop(Top.MAIN)
        find(a.ui.mainView, "S")!!.performClick(); find(a.ui.mainView, "H")!!.performClick()   // S → H → L
        assertNotNull(find(a.ui.mainView, "L"))
        talker(92)
        assertTrue(waitFor { a.ui.activeTg == 92 && find(a.ui.mainView.privCallBar, "TG 92") != null })
        talker(92, false); talker(93)                                      // within the dwell: stays
        // For 500 ms after the talker change, the active TG must stay at 92.
        assertFalse(waitFor(500) { a.ui.activeTg != 92 })
        // The extra 700 ms brings the wait to about 1.2 s, past the 1 s dwell.
        waitFor(700) { false }
        talker(95); talker(94)                                             // dwell over; 95 is skipped
        assertTrue(waitFor { a.ui.activeTg == 94 })
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, PocKeys.PTT_KEY))
        // Pressing PTT during a live scan must end it: the TG goes back to 0, live scan goes off,
        // and the top screen returns to `scanTop()`.
        assertTrue(waitFor { a.ui.activeTg == 0 && !a.ui.liveScan && a.ui.top == a.ui.scanTop() })
        // That PTT press must not start transmitting within 500 ms.
        assertFalse(waitFor(500) { a.ui.txActive })
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, PocKeys.PTT_KEY))
    }

    @Test fun dataSaverLeavesTheLiveFeed() {
        closing += MosquittoBroker()
        val server = MqttClient("tcp://127.0.0.1:1883", "server", MemoryPersistence()).apply { connect() }
        closing += AutoCloseable { server.disconnect(); server.close() }
        val a = connected(live = true)
        fun talker(tg: Int): Boolean {
            server.publish("/server/statethr/1", """{"talk":"start","call":"DL2BBB","tg":"$tg","time":"12:00"}""".toByteArray(), 0, false)
            // A talker counts as received once its TG shows up in the store's live rows within 2
            // s.
            return waitFor(2000) { a.ui.store.liveRows().any { it.tg == tg } }
        }
        assertTrue(waitFor { a.ui.mqtt.isConnected() } && talker(91))
        tap(a.ui, { menu.controlPage() }, "Datensparen")
        // This gives the menu change time to take effect before the connection is checked again.
        waitFor(1500) { false }
        assertTrue(waitFor { a.ui.mqtt.isConnected() })
        // With data saving on, the connection is back, but a new talker on TG 92 must not reach
        // the live rows.
        assertFalse(talker(92))
    }

    @Test fun statusBarShowsTheNewSignalLevel() {
        // This writes the private static `wifiLevel` by reflection. Cleanup puts it back to -1.
        fun wifi(level: Int) = NetSignal::class.java.getDeclaredField("wifiLevel").apply { isAccessible = true }.setInt(null, level)
        closing += AutoCloseable { wifi(-1) }
        wifi(1)                                                       // the device's Wi-Fi reading
        val ui = startMain().get().ui.apply { setTop(Top.MAIN) }
        fun third(): Int {                                            // colour of the third bar, "▂▃▅▇ WLAN"
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            val t = (ui.mainView.statusBar.getChildAt(0) as TextView).text as Spanned
            // The span covering index 2 to 3 colours the third bar character. `single()` requires
            // exactly one colour span there.
            return t.getSpans(2, 3, ForegroundColorSpan::class.java).single().foregroundColor
        }
        assertEquals(0xFF8FA9B6.toInt(), third())
        wifi(3)                                                       // same characters, three green bars
        assertEquals(0xFF3EE08A.toInt(), third())
    }
}
