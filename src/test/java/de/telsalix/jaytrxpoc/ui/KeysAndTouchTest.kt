/*
 * Robolectric tests that start MainActivity with or without the touchscreen feature and drive it
 * as a user would: key events through dispatchKeyEvent, taps through performClick, and hand-built
 * MotionEvents for swipes, pinches and map taps. The tests then check the UI state, AppState
 * fields, static session values and the FmReflector's list of clients. setUp drops the AppState
 * singleton and gives ShadowAudioRecord a paced source. tearDown ends the activity, disconnects
 * the radio controller, closes everything in closing and clears the hardware singletons, so each
 * test starts from fresh state. online() adds a logged-in reflector session on top of start().
 */
package de.telsalix.jaytrxpoc.ui

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.util.Base64
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import de.telsalix.jaytrxpoc.endMain
import de.telsalix.jaytrxpoc.startMain
import de.telsalix.jaytrxpoc.MainActivity
import de.telsalix.jaytrxpoc.RadioSession
import de.telsalix.jaytrxpoc.data.AppState
import de.telsalix.jaytrxpoc.data.AprsStore
import de.telsalix.jaytrxpoc.data.ChatStore
import de.telsalix.jaytrxpoc.data.NetworkProfile
import de.telsalix.jaytrxpoc.data.TgChangeMode
import de.telsalix.jaytrxpoc.data.TgEntry
import de.telsalix.jaytrxpoc.find
import de.telsalix.jaytrxpoc.hw.BlePtt
import de.telsalix.jaytrxpoc.hw.PocKeys
import de.telsalix.jaytrxpoc.idleUntil
import de.telsalix.jaytrxpoc.stubs.FmReflector
import de.telsalix.jaytrxpoc.texts
import de.telsalix.jaytrxpoc.ui.UiManager.Top
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Keys (dispatchKeyEvent) and taps reach every control they are drawn for, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class KeysAndTouchTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Fetched anew on each use, so after setUp nulls the singleton, the first access builds a
     * fresh AppState from saved settings.
     */
    private val st get() = AppState.get(app)
    /**
     * Resources a test opens; tearDown closes them newest first, each inside runCatching so one
     * failing close does not skip the rest.
     */
    private val closing = ArrayList<AutoCloseable>()

    @Before fun setUp() {
        // Nulls AppState's static instance through reflection, so settings changed by an earlier
        // test in the same process do not leak into this one.
        AppState::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Hands back every sample asked for after sleeping n/16 ms (1600 shorts take 100 ms),
            // so capture runs at about 16 samples per millisecond instead of spinning.
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int { Thread.sleep(n / 16L); return n }
        })
    }

    @After fun tearDown() {
        endMain()
        // The controller is static on RadioSession; nulling it keeps the next test from finding
        // this test's connection.
        RadioSession.controller?.disconnect(); RadioSession.controller = null
        closing.reversed().forEach { runCatching { it.close() } }
        BlePtt.disconnect(true)
        ShadowAudioRecord.clearSource()
        // DialLink and CubeLink keep static instances as well; clearing them makes the next start
        // build new ones.
        for (c in listOf(de.telsalix.jaytrxpoc.hw.DialLink::class.java, de.telsalix.jaytrxpoc.hw.CubeLink::class.java))
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun start(touch: Boolean): MainActivity {
        // Set before startMain because the stepper test depends on it: one start shows the key
        // layout and a later one the touch layout.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, touch)
        return startMain().get()
    }

    /** Started on DL1AAA's profile, monitoring TGs 26 and 91 on the reflector stand-in; [refl] is that reflector. */
    private lateinit var refl: FmReflector
    private fun online(touch: Boolean): MainActivity {
        // Accepts one call with its key; it is added to closing so tearDown shuts it even when an
        // assertion fails.
        refl = FmReflector(mapOf("DL1AAA" to "ka")).also { closing += it }
        st.profiles.clear()
        // The only profile. Both ports point at the reflector on loopback, and TG 26 is the start
        // TG.
        st.profiles += NetworkProfile("Test", "127.0.0.1", refl.port, refl.port, "DL1AAA", "ka", 26, "26,91", liveServerKey = "")
        // The TG list in this order: the side-key test steps from 26 up to 91 and back down.
        st.tgs.clear(); st.tgs += listOf(TgEntry(26), TgEntry(91))
        // autoConnect lets the start log in without any key, and save() writes the settings the
        // new activity reads.
        st.autoConnect = true; st.save()
        // the login's node info comes after its TG 0: once it is in, no later TG 0 undoes a key's TG
        return start(touch).also { a -> assertTrue(idleUntil(6000) { a.ui.online && refl.clients().any { it.nodeInfo.isNotEmpty() } }) }
    }

    /**
     * Sends DOWN then UP and returns the DOWN's result, which is whether the activity consumed the
     * key; the volume test asserts on it.
     */
    private fun key(a: MainActivity, code: Int) =
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)).also { a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }

    /**
     * The label of the selected row: the last selStack entry is an index into the rows the top
     * page builds right now.
     */
    private fun selected(a: MainActivity) = a.ui.menu.pages.last().build()[a.ui.menu.selStack.last()].label

    /** ▼ until the menu's selection reads [label], then OK. */
    private fun enter(a: MainActivity, label: String) {
        // Presses ▼ at most 30 times and stops once the label matches; the assert fails if the row
        // is farther away or missing.
        repeat(30) { if (selected(a) != label) key(a, KeyEvent.KEYCODE_DPAD_DOWN) }
        assertEquals(label, selected(a))
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
    }

    /** Taps the row (or its nearest clickable holder) that shows [text]. */
    private fun tap(root: View, text: String) {
        var v: View = find(root, text) ?: throw AssertionError(text)
        // Climbs the parents until one is clickable; the cast fails with an exception if none is
        // found up to the view root.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    /** The button [sym] of the row labelled [label]. */
    private fun btn(root: View, label: String, sym: String): View {
        var v: View = find(root, label) ?: throw AssertionError(label)
        // Walks up from the label only until an ancestor contains [sym], so it returns the button
        // in the same row rather than another row's.
        while (find(v, sym) == null) v = v.parent as View
        return find(v, sym)!!
    }

    /** A swipe to the left: the next tab. */
    private fun swipeLeft(sw: View) {
        // A 30 ms drag from x 400 to x 60 (340 px left) with only 2 px vertical drift, so it reads
        // as a horizontal fling.
        sw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400f, 300f, 0))
        sw.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300f, 300f, 0))
        sw.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100f, 302f, 0))
        sw.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 60f, 302f, 0))
    }

    @Test fun menuKeysAndTheKnobMoveTheSelectionAndChangeValues() {
        val a = start(touch = false)
        key(a, KeyEvent.KEYCODE_MENU)
        assertTrue(a.ui.menu.isOpen)
        // Three ▼ from the first row reach TG-Verwaltung in the key layout.
        repeat(3) { key(a, KeyEvent.KEYCODE_DPAD_DOWN) }
        assertEquals("TG-Verwaltung", selected(a))
        // The knob steps like ▼ and ▲; the short sleeps keep the knob steps apart in time.
        key(a, PocKeys.KNOB_RIGHT); Thread.sleep(20)
        assertEquals("Buddyliste", selected(a))
        key(a, PocKeys.KNOB_LEFT); Thread.sleep(20)
        // KNOB_LEFT has brought the selection back to TG-Verwaltung, so ▲ lands one row above it.
        key(a, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("Auto-Verbinden", selected(a))
        // A static setting, read directly before and after the side keys change it.
        val days = de.telsalix.jaytrxpoc.sstv.SstvSession.autoDeleteDays
        repeat(30) { if (selected(a) != "SSTV: Empfangene löschen") key(a, KeyEvent.KEYCODE_DPAD_DOWN) }
        // On a value row, ► and ◄ change the value instead of moving the selection; right then
        // left returns to the start value.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertNotEquals(days, de.telsalix.jaytrxpoc.sstv.SstvSession.autoDeleteDays)
        key(a, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(days, de.telsalix.jaytrxpoc.sstv.SstvSession.autoDeleteDays)
    }

    @Test fun shortStarStepsTheScreenAndDeletesInTheKeyboard() {
        val a = start(touch = false)
        // Outside the keyboard, a short star steps the top screen; from the start screen it
        // reaches LIVE.
        key(a, KeyEvent.KEYCODE_STAR)
        assertEquals(Top.LIVE, a.ui.top)
        // A digit opens the keypad with that digit already entered.
        key(a, KeyEvent.KEYCODE_5)
        assertTrue(a.ui.keyboard.isOpen() && !a.ui.keyboard.isEmpty())
        // Inside the keyboard, the star deletes the digit and leaves the top screen as it was.
        key(a, KeyEvent.KEYCODE_STAR)
        assertTrue(a.ui.keyboard.isEmpty())
        assertEquals(Top.LIVE, a.ui.top)
    }

    @Test fun okConfirmsEveryKeypadEntryHoweverOftenTheKeyboardOpens() {
        val a = online(touch = false)
        fun entry(vararg digits: Int) {
            digits.forEach { key(a, KeyEvent.KEYCODE_0 + it) }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)  // frames while the keyboard shows
            repeat(3) { key(a, KeyEvent.KEYCODE_DPAD_DOWN) }  // the bottom row: CLR 0 OK
            // From CLR, two ► reach OK.
            repeat(2) { key(a, KeyEvent.KEYCODE_DPAD_RIGHT) }
            key(a, KeyEvent.KEYCODE_DPAD_CENTER)
            assertFalse(a.ui.keyboard.isOpen())
        }
        // Two-, three- and one-digit entries. Each must switch the active TG within 6 s, although
        // the keyboard opens anew every time.
        for ((digits, tg) in listOf(intArrayOf(9, 1) to 91, intArrayOf(2, 6, 2) to 262, intArrayOf(8) to 8)) {
            entry(*digits)
            assertTrue(idleUntil(6000) { a.ui.activeTg == tg })
        }
        // the empty entry: 5, CLR, OK closes the keyboard and keeps the TG
        key(a, KeyEvent.KEYCODE_5)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        repeat(3) { key(a, KeyEvent.KEYCODE_DPAD_DOWN) }
        // OK here lands on CLR, because no ► was pressed: it clears the 5 but keeps the keyboard
        // open.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(a.ui.keyboard.isOpen() && a.ui.keyboard.isEmpty())
        // The selection stays on the bottom row, so two ► reach OK with an empty entry.
        repeat(2) { key(a, KeyEvent.KEYCODE_DPAD_RIGHT) }
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(a.ui.keyboard.isOpen())
        assertEquals(8, a.ui.activeTg)
    }

    @Test fun volumeKeysStepTheTgWithSideKeyTgChange() {
        // Set before online(), whose save() and start make the activity read the SIDE mode.
        st.tgChangeMode = TgChangeMode.SIDE
        val a = online(touch = false)
        // VOLUME_UP must be consumed and move from TG 26 to the next list entry, 91, both in the
        // UI and as seen by the reflector.
        assertTrue(key(a, KeyEvent.KEYCODE_VOLUME_UP))
        assertTrue(idleUntil(6000) { a.ui.activeTg == 91 && refl.clients().any { it.call == "DL1AAA" && it.tg == 91 } })
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN)
        assertTrue(idleUntil(6000) { a.ui.activeTg == 26 && refl.clients().any { it.call == "DL1AAA" && it.tg == 26 } })
    }

    @Test fun stepperArrowsAndLeftRightRowsChangeByTouch() {
        val k = start(touch = false)                       // key layout: ‹ value › of a stepper row
        key(k, KeyEvent.KEYCODE_MENU)
        enter(k, "Bedienung")
        val tone = st.pttTone
        // In the key layout, the PTT-Ton row offers a › button; btn finds it next to the row's
        // label.
        btn(k.ui.menu, "PTT-Ton", "›").performClick()
        assertNotEquals(tone, st.pttTone)
        // Saved before the second start, so the touch layout's Backend row starts on MD-380.
        st.dmrVocoderMd380 = true; st.save()
        // A second activity, now built with the touch layout.
        val a = start(touch = true)                        // touch layout: − and + of the row
        tap(a.ui.root, "≡  Menü")
        tap(a.ui.menu, "DMR")
        tap(a.ui.menu, "Vocoder")
        // − switches the backend away from MD-380, and the page then shows the AMBE-Server row
        // that belongs to the other backend.
        btn(a.ui.menu, "Backend", "−").performClick()
        assertFalse(st.dmrVocoderMd380)
        assertTrue(texts(a.ui.menu).contains("AMBE-Server"))
        btn(a.ui.menu, "Backend", "+").performClick()
        assertTrue(st.dmrVocoderMd380)
    }

    @Test fun aprsMapZoomsWithUpDownPicksWithLeftRightAndOkShowsTheStation() {
        // The own position that the map centres on.
        st.aprsEnabled = true; st.posLat = 50.0; st.posLon = 11.0; st.save()
        // Registered so tearDown stops the APRS session this test starts.
        closing += AutoCloseable { de.telsalix.jaytrxpoc.AprsSession.stop() }
        // Cleared so the map holds just the one station put in next.
        AprsStore.clear()
        AprsStore.putPosition("DL2XYZ", 50.0, 11.02, '/', '>', "mobil", System.currentTimeMillis())
        val a = start(touch = false)
        // ► steps through the top screens, at most 15 times, until the APRS map shows.
        repeat(15) { if (a.ui.top != Top.APRS_MAP) key(a, KeyEvent.KEYCODE_DPAD_RIGHT) }
        assertEquals(Top.APRS_MAP, a.ui.top)
        assertTrue(texts(a.ui.mapView).contains("◄ ► Station wählen · ▲▼ Zoom"))
        key(a, KeyEvent.KEYCODE_DPAD_UP)
        // The scale text starts at 10 km: ▲ zooms in to 5 km and ▼ goes back to 10 km.
        assertTrue(texts(a.ui.mapView).contains("5 km · 1"))
        key(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(texts(a.ui.mapView).contains("10 km · 1"))
        // On the map, ► picks a station instead of leaving the screen.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(Top.APRS_MAP, a.ui.top)
        assertEquals("DL2XYZ", a.ui.mapView.selectedStation()?.st?.call)
        // OK on a picked station switches to the APRS list with that station's detail open, and
        // opens no menu.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(a.ui.menu.isOpen)
        assertEquals(Top.APRS, a.ui.top)
        assertTrue(a.ui.aprsView.isDetailOpen)
        assertTrue(texts(a.ui.aprsView).any { it.contains("DL2XYZ") })
        // touch: a tap on the station of the map shows its detail too
        val t = start(touch = true)
        // The touch layout has no side keys, so left swipes step the screens.
        repeat(15) { if (t.ui.top != Top.APRS_MAP) swipeLeft(t.ui.swipe) }
        assertEquals(Top.APRS_MAP, t.ui.top)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)  // a frame: the map gets its size
        // The drawn map is the first child of mapView's second child.
        val map = (t.ui.mapView.getChildAt(1) as ViewGroup).getChildAt(0)
        val x = map.width / 2f; val y = map.height / 2f   // the own position; DL2XYZ is 1.4 km east of it
        // A 50 ms tap with no move in between.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0))
        assertEquals(Top.APRS, t.ui.top)
        assertTrue(t.ui.aprsView.isDetailOpen)
    }

    @Test fun chatPictureZoomsWithTwoFingersAndPansOnWithTheOneThatStays() {
        // A blank 400×200 picture, encoded as a lossless PNG.
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val t = start(touch = true)
        // A group message from another call that carries the picture as Base64 text.
        ChatStore.add(ChatStore.Msg(ChatStore.GROUP, "DL2XYZ", "", "12:00", "zoom1", false, System.currentTimeMillis(),
            image = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)))
        repeat(15) { if (t.ui.top != Top.CHAT) swipeLeft(t.ui.swipe) }
        assertEquals(Top.CHAT, t.ui.top)
        // The last view whose class is exactly ImageView (no subclass) and that has a click
        // listener, which is the picture in the chat.
        t.ui.chatView.all().last { it.javaClass == ImageView::class.java && it.hasOnClickListeners() }.performClick()
        assertTrue(idleUntil(3000) { t.ui.imageViewer.isOpen })
        val img = t.ui.imageViewer.getChildAt(0) as ImageView
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)       // a frame: the picture is fitted
        val cx = img.width / 2f; val cy = img.height / 2f
        // Builds one event with a finger per x value, pointer ids 0, 1 … in order, all on the same
        // y, so every move is purely horizontal.
        fun touch(a: Int, vararg xs: Float) = img.dispatchTouchEvent(MotionEvent.obtain(0, 10, a, xs.size,
            Array(xs.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(xs.size) { i -> MotionEvent.PointerCoords().apply { x = xs[i]; y = cy; pressure = 1f; size = 1f } },
            0, 0, 1f, 1f, 0, 0, 0, 0))
        // The picture's horizontal offset, taken from its image matrix.
        fun tx() = FloatArray(9).also { img.imageMatrix.getValues(it) }[android.graphics.Matrix.MTRANS_X]
        touch(MotionEvent.ACTION_DOWN, cx - 90)
        // The second finger goes down: pointer index 1, shifted into the action.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 90, cx + 90)
        // The fingers spread from 180 px to 300 px apart, symmetric about the centre, which zooms
        // in about cx.
        for (d in listOf(110f, 130f, 150f)) touch(MotionEvent.ACTION_MOVE, cx - d, cx + d)
        touch(MotionEvent.ACTION_POINTER_UP, cx - 150, cx + 150)  // the first finger leaves
        val zoomed = tx()
        touch(MotionEvent.ACTION_MOVE, cx + 140)                       // the other one moves 10 px left
        // The offset must drop by the finger's 10 px (±0.5), so panning goes on from the finger
        // that stays, without a jump.
        assertEquals(zoomed - 10, tx(), 0.5f)
        touch(MotionEvent.ACTION_UP, cx + 140)
    }

    @Test fun foundBlePttButtonIsSavedByItsMacAndKeysAsTheBleModeSays() {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // The scan needs an enabled adapter and both Bluetooth permissions.
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
        BlePtt.init(app)                                   // as at the process start (once per process)
        val a = online(touch = true)
        tap(a.ui.root, "≡  Menü")
        tap(a.ui.menu, "Bedienung")
        tap(a.ui.menu, "Bluetooth-PTT")
        tap(a.ui.menu, "Taster suchen")
        val dev = adapter.getRemoteDevice("00:11:22:33:44:66")
        shadowOf(dev).setName("PTT-Z")
        // The search must have registered exactly one scan callback. It receives one result for
        // the device at −50 dBm.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(1, ScanResult(dev, null, -50, 0L))
        // 8 s of looper time let the search end and show its results page.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS)
        assertEquals("BLE-TASTER", a.ui.menu.pages.last().title)
        tap(a.ui.menu, "PTT-Z")
        // The tapped result is stored as its MAC paired with its name.
        assertEquals(listOf("00:11:22:33:44:66" to "PTT-Z"), st.bleDevices())
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        // 300 ms after the tap, exactly one GATT connection to the device must exist.
        val gatt: BluetoothGatt = shadowOf(dev).bluetoothGatts.single()
        shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // A random UUID: the press below only depends on the value it notifies.
        val ch = BluetoothGattCharacteristic(java.util.UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        // press() sends a fixed ASCII text ending in 1 or 0 as a characteristic change, the same
        // way a notification arrives.
        @Suppress("DEPRECATION")
        fun press(down: Boolean) { ch.value = ("ELET" + if (down) "1" else "0").toByteArray(); shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, ch) }
        // BLE-Modus "Halten": senden, solange der Taster gedrückt ist
        press(true)
        // In the default hold mode, TX runs from press to release.
        assertTrue(idleUntil(6000) { a.ui.txActive })
        press(false)
        assertTrue(idleUntil(6000) { !a.ui.txActive })
        // BLE-Modus "Umschalten": ein Druck an, der nächste aus
        key(a, KeyEvent.KEYCODE_BACK)                     // from the results back to BLUETOOTH-PTT
        // Tapping BLE-Modus switches the mode to TOGGLE.
        tap(a.ui.menu, "BLE-Modus")
        assertEquals(de.telsalix.jaytrxpoc.data.PttMode.TOGGLE, st.blePttMode)
        // In toggle mode, a full press and release turn TX on, and the next press turns it off.
        press(true); press(false)
        assertTrue(idleUntil(6000) { a.ui.txActive })
        press(true)
        assertTrue(idleUntil(6000) { !a.ui.txActive })
    }
}
