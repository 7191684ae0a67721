/*
 * Drives MainActivity under Robolectric from a fresh start and checks that its UI manager turns
 * touch, swipe, key and menu input into a new top screen or an open overlay. setUp clears the
 * process-wide AppState singleton, so the settings a test writes before start() are the only ones
 * the activity reads. tearDown ends the activity through endMain and then clears the DialLink and
 * CubeLink singletons. Each test seeds st, calls start(), drives a.ui and reads back UI state,
 * window attributes, or the shadows of services, notifications, GATT and SoundPool, which PoolSpy
 * collects.
 */
package de.telsalix.jaytrxpoc

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.SoundPool
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.telsalix.jaytrxpoc.data.AppState
import de.telsalix.jaytrxpoc.data.OrientationMode
import de.telsalix.jaytrxpoc.data.RadioMode
import de.telsalix.jaytrxpoc.data.ScreenSaver
import de.telsalix.jaytrxpoc.stubs.HttpsStandin
import de.telsalix.jaytrxpoc.ui.Theme
import de.telsalix.jaytrxpoc.ui.UiManager.Top
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSoundPool

/** The program from its start: MainActivity builds UiManager and its screens. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Read on every access, because Robolectric hands each test its own Application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * After setUp nulls the instance, the first call builds AppState for the current app; later
     * calls return that same object, so writes made here before start() reach the activity even
     * without save().
     */
    private val st get() = AppState.get(app)

    @Before fun setUp() {
        // AppState is one per process; each test here has a new Application with empty settings.
        AppState::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Reports a touchscreen before the activity is created, so any check of this feature
        // during start sees true.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
    }

    /** The BLE links are one per process; the next test class gets them fresh. */
    @After fun tearDown() {
        // The activity ends first, so the link singletons are not cleared while it still holds
        // them.
        endMain()
        // Sets each class's private static instance field to null by reflection; if the field is
        // renamed, getDeclaredField throws and every test fails here.
        for (c in listOf(de.telsalix.jaytrxpoc.hw.DialLink::class.java, de.telsalix.jaytrxpoc.hw.CubeLink::class.java))
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Returns the controller rather than the activity, so tests that call recreate() can keep it.
     */
    private fun start(): ActivityController<MainActivity> = startMain()


    private fun key(a: MainActivity, code: Int) {
        // Sends a down and then an up, so handlers that act on either edge of the press both run.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** Also the README's start command: prints what the main screen shows. */
    @Test fun startsToTheMainScreenWithTheServiceAndItsNotification() {
        // HttpsStandin is started before the activity is created, so it is already listening when
        // start runs.
        HttpsStandin.start()
        val a = start().get()
        val shown = texts(a.ui.root)
        println("── main screen ──\n" + shown.filter { it.isNotBlank() }.joinToString("\n"))
        assertEquals(a.ui.scanTop(), a.ui.top)
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))
        // Takes the intent the activity passed to startService; Robolectric does not run it, so
        // the service is built from that intent by hand below.
        val svc = shadowOf(app).nextStartedService
        assertEquals(RadioService::class.java.name, svc.component!!.className)
        // startCommand(0, 1) passes flags 0 and start id 1; the foreground notification must
        // already be posted when it returns.
        val s = Robolectric.buildService(RadioService::class.java, svc).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(s).lastForegroundNotification)
    }

    @Test fun touchPillsOpenFavMainAndMenu() {
        val a = start().get()
        find(a.ui.root, "★  Fav")!!.performClick()
        assertEquals(Top.BUDDY, a.ui.top)
        find(a.ui.root, "⌂  Main")!!.performClick()
        assertEquals(a.ui.scanTop(), a.ui.top)
        find(a.ui.root, "≡  Menü")!!.performClick()
        assertTrue(a.ui.menu.isOpen)
    }

    @Test fun swipeLeftGoesToTheNextTab() {
        val a = start().get()
        val sw = a.ui.swipe
        // The finger moves 340 px left (400 to 60) and drifts only 2 px vertically, which counts
        // as a leftward swipe and moves from the scan top to LIVE.
        sw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400f, 300f, 0))
        sw.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300f, 300f, 0))
        sw.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100f, 302f, 0))
        sw.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 60f, 302f, 0))
        assertEquals(Top.LIVE, a.ui.top)
    }

    @Test fun keysStepScreensOpenTheTgListTheMenuAndGoBack() {
        val a = start().get()
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(Top.LIVE, a.ui.top)
        // POUND opens the TG list, and BACK returns to the scan top rather than to LIVE.
        key(a, KeyEvent.KEYCODE_POUND)
        assertEquals(Top.TGLIST, a.ui.top)
        key(a, KeyEvent.KEYCODE_BACK)
        assertEquals(a.ui.scanTop(), a.ui.top)
        key(a, KeyEvent.KEYCODE_MENU)
        assertTrue(a.ui.menu.isOpen)
    }

    /**
     * The land qualifier is what makes landPanel non-null; the Buddy tab has index 2.
     */
    @Config(qualifiers = "land")
    @Test fun landscapePanelShowsItsTabs() {
        val a = start().get()
        val panel = a.ui.landPanel!!
        find(panel, "Buddy")!!.performClick()
        assertEquals(2, panel.tab)
    }

    @Test fun quickMenuAndKeyboardAddADmrTalkgroup() {
        // Saved before start so the TG view comes up in DMR mode, where direct entry offers a
        // talkgroup.
        st.radioMode = RadioMode.DMR; st.save()
        val a = start().get()
        a.ui.tgView.onDirectEntry()
        assertTrue(a.ui.quickMenu.isOpen())
        find(a.ui.quickMenu, "Sprechgruppe")!!.performClick()
        assertTrue(a.ui.keyboard.isOpen())
        // The text entered here is parsed when confirm() runs and should add a DMR entry with
        // number 262 and pc false.
        edit(a.ui.keyboard)!!.setText("262")
        a.ui.keyboard.confirm()
        assertTrue(st.dmrTgs.any { it.number == 262 && !it.pc })
    }

    @Test fun greenKeyOpensThePrivateCallPageWhenNoCallWaits() {
        val a = start().get()
        key(a, KeyEvent.KEYCODE_CALL)
        assertTrue(a.ui.menu.isOpen)
        assertEquals("EINZELRUF", a.ui.menu.pages.last().title)
    }

    @Test fun aprsStationDetailActionsAreChosenWithLeftAndRight() {
        de.telsalix.jaytrxpoc.data.AprsStore.clear()
        // Puts one station 0.01 degrees of longitude east of the stored own position, timestamped
        // now, so the APRS list has an entry to select.
        de.telsalix.jaytrxpoc.data.AprsStore.putPosition("DL2XYZ", st.posLat, st.posLon + 0.01, '/', '>', "mobil", System.currentTimeMillis())
        val ui = start().get().ui
        ui.setTop(Top.APRS)
        // Steps down until the list reports a selected call.
        while (ui.aprsView.selectedCall() == null) ui.onNav(KeyEvent.KEYCODE_DPAD_DOWN)
        ui.onOk()
        assertTrue(ui.aprsView.isDetailOpen)
        ui.onNav(KeyEvent.KEYCODE_DPAD_RIGHT); ui.onNav(KeyEvent.KEYCODE_DPAD_RIGHT)   // Nachricht → RAW → Zurück
        // After two steps right, OK acts on the third action, which closes the detail and leaves
        // the APRS top.
        ui.onOk()
        assertEquals(Top.APRS, ui.top)
        assertFalse(ui.aprsView.isDetailOpen)
    }

    @Test fun savedTrxDialConnectsAtStartAndFollowsTheRadio() {
        st.dialEnabled = true; st.save()
        // The adapter must be enabled before start, or the saved dial would have no Bluetooth to
        // connect over.
        shadowOf((app.getSystemService(android.content.Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager).adapter).setEnabled(true)
        val a = start().get()
        // dialFound completes the dial connection and hands back the GATT whose writes are checked
        // below.
        val (gatt, _) = de.telsalix.jaytrxpoc.hw.dialFound(app)
        assertTrue(a.ui.dial.ready)
        a.ui.onTx(true)
        // Runs the posted main-thread work, so the text written to the dial on TX is in
        // latestWrittenBytes before the check.
        ShadowLooper.idleMainLooper()
        assertTrue(String(shadowOf(gatt).latestWrittenBytes).contains("SENDEN"))
    }

    @Test fun keyLockAsksBeforeUnlocking() {
        val a = start().get()
        // A long click on the lock view locks the UI. While it is locked, DPAD_RIGHT does not
        // leave the scan top, and unlocking goes through the quick-menu entry.
        a.ui.touch.lockView()!!.performLongClick()
        assertTrue(a.ui.locked)
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(a.ui.scanTop(), a.ui.top)
        find(a.ui.quickMenu, "🔓 Entsperren")!!.performClick()
        assertFalse(a.ui.locked)
    }

    /**
     * PoolSpy replaces ShadowSoundPool for this test only.
     */
    @Config(shadows = [PoolSpy::class])
    @Test fun pttDownPlaysTheChosenPttTone() {
        // Not saved; the activity reads the same AppState object. A tone value of 1 must lead to
        // R.raw.ptt_motorola being played.
        st.pttTone = 1
        start().get().ui.onPttDown()
        assertTrue(PoolSpy.made.any { it.wasResourcePlayed(R.raw.ptt_motorola) })
    }

    @Test fun dimAfterTheTimeoutAndWakeOnAKey() {
        st.autoDim = true; st.dimTimeoutSec = 1; st.save()
        val a = start().get()
        // The real 1.1 s sleep and the 1 s looper advance together pass the 1 s timeout in both
        // wall time and scheduled time. Brightness is then 0.02, and a key puts it back below 0,
        // the window default.
        Thread.sleep(1100); ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(0.02f, a.window.attributes.screenBrightness, 0.001f)
        key(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(a.window.attributes.screenBrightness < 0f)
    }

    @Test fun blackoutFromTheMenuAndATapWakes() {
        val a = start().get()
        a.ui.menu.host.blackout()
        assertEquals(View.VISIBLE, a.ui.blackoutView.visibility)
        // A single ACTION_UP on the blackout view is enough to hide it again.
        a.ui.blackoutView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertEquals(View.GONE, a.ui.blackoutView.visibility)
    }

    @Test fun screensaverTextOnTheIdleMainScreen() {
        st.screenSaver = ScreenSaver.TEXT; st.screenSaverText = "QRV 73"; st.save()
        val a = start().get()
        a.ui.setTop(Top.MAIN)
        assertTrue(texts(a.ui.mainView).contains("QRV 73"))
    }

    @Test fun orientationFromTheMenuHoldsAfterTheRebuild() {
        val c = start()
        // Not saved; applyOrientation reads the shared AppState. The check after recreate() shows
        // the rebuilt activity applies the same orientation again.
        st.orientationMode = OrientationMode.PORTRAIT
        c.get().ui.menu.host.applyOrientation()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, c.get().requestedOrientation)
        c.recreate()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, c.get().requestedOrientation)
    }

    @Test fun zoomFromTheMenuScalesTheRebuiltScreens() {
        val c = start()
        // After recreate the zoom must be found in the global Theme.zoomPct, which is read again
        // by the rebuilt screens.
        st.zoomPort = 120
        c.get().ui.menu.host.applyZoom()
        c.recreate()
        assertEquals(120, Theme.zoomPct)
    }
}

/** Keeps the shadow of every SoundPool the program builds. */
@Implements(SoundPool::class)
class PoolSpy : ShadowSoundPool() {
    /**
     * Each shadow adds itself when it is constructed. The companion list is static and never
     * cleared, so it keeps pools from earlier tests too; the check uses any for this reason.
     */
    init { made += this }
    companion object { val made = ArrayList<ShadowSoundPool>() }
}
