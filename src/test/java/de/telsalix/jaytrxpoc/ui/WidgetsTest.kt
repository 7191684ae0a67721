/*
 * Tests single widgets on the application context, without an activity. Each test builds one view,
 * drives it by dispatched touch and key events or by the tap, nav, ok and typeDigit helpers, and
 * checks the callbacks it fires against an expected list or string. Touch mode is set on before
 * each test and off after it, and the keyboard test switches it off midway to get the keypad grid.
 */
package de.telsalix.jaytrxpoc.ui

import android.content.Context
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.EditText
import de.telsalix.jaytrxpoc.ui.keyboard.KeyboardView
import de.telsalix.jaytrxpoc.ui.widgets.AprsSymbolPicker
import de.telsalix.jaytrxpoc.ui.widgets.IncomingCallView
import de.telsalix.jaytrxpoc.ui.widgets.KeyTestView
import de.telsalix.jaytrxpoc.ui.widgets.TouchControls
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before fun touch() = setTouch(ctx, true)
    @After fun keypad() = setTouch(ctx, false)

    @Test fun touchPttHoldToggleAndLock() {
        val calls = mutableListOf<String>()
        val c = TouchControls(ctx)
        c.listener = object : TouchControls.Listener {
            override fun tPttDown() { calls += "down" }
            override fun tPttUp() { calls += "up" }
            override fun tMenu() { calls += "menu" }
            override fun tView() {}
            override fun tBuddy() {}
            override fun tLock() {}
            override fun tEye() {}
        }
        // Dispatches a touch event at (5, 5) with the current uptime to the PTT button.
        fun press(a: Int) = SystemClock.uptimeMillis().let { c.ptt.dispatchTouchEvent(MotionEvent.obtain(it, it, a, 5f, 5f, 0)) }
        // Plain mode: press and release give "down" and "up".
        press(MotionEvent.ACTION_DOWN); press(MotionEvent.ACTION_UP)
        c.setPttToggle(true); c.setPttDelay(0)
        // In toggle mode with zero delay the release does nothing; the second press gives "up", so
        // this yields "down", "up".
        press(MotionEvent.ACTION_DOWN); press(MotionEvent.ACTION_UP); press(MotionEvent.ACTION_DOWN)
        c.setLocked(true)
        // While locked the press is ignored; nothing is added.
        press(MotionEvent.ACTION_DOWN)
        c.tap("≡  Menü")
        assertEquals(listOf("down", "up", "down", "up", "menu"), calls)
        c.shows("🔒")
    }

    @Test fun incomingCallShowsCallerAndAccepts() {
        val v = IncomingCallView(ctx)
        var got = ""
        v.onAccept = { got = "accept" }; v.onReject = { got = "reject" }
        // The third argument is empty; caller and name appear together with the accept button.
        v.show("DL2XYZ", "Hans", "")
        v.shows("DL2XYZ", "Hans", "Annehmen")
        v.tap("✆"); assertEquals("accept", got)
        v.tap("✕"); assertEquals("reject", got)
    }

    @Test fun keyboardTouchFieldAndKeypadGrid() {
        val got = mutableListOf<String>()
        var active = true
        val k = KeyboardView(ctx).apply { onInputActive = { active = it } }
        k.open("Rufzeichen", "dl") { got += it }
        // The first EditText in the keyboard is its input field.
        val field = k.all().filterIsInstance<EditText>().first()
        assertEquals("dl", field.text.toString())
        // The surrounding spaces do not reach the callback: it gets "DL1ABC", as the final list
        // shows.
        field.setText(" DL1ABC "); k.tap("Fertig")
        assertFalse(k.isOpen()); assertFalse(active)

        // Without touch, a new KeyboardView opens as a keypad grid.
        setTouch(ctx, false)
        val g = KeyboardView(ctx)
        g.open("Text", "DL") { got += it }
        // Down and ok append "Q", then the digit 7, giving "DLQ7" before the cursor sign.
        g.nav(KeyEvent.KEYCODE_DPAD_DOWN); g.ok(); g.typeDigit(7)
        g.shows("DLQ7▏")
        g.confirm()
        assertEquals(listOf("DL1ABC", "DLQ7"), got)
    }

    @Test fun symbolPickerNavigatesAndPicks() {
        val p = AprsSymbolPicker(ctx)
        var got = ""
        p.onPick = { t, c -> got = "$t$c" }
        // Starts on table '/' with symbol '>'; right moves to '?', the next ASCII character, and
        // switchTable changes to '\', so the pick is "\?".
        p.show('/', '>')
        assertTrue(p.nav(KeyEvent.KEYCODE_DPAD_RIGHT))
        p.switchTable(); p.ok()
        assertEquals("\\?", got)
        assertFalse(p.isOpen)
    }

    @Test fun keyTestShowsKeysAndEndsOnThreeBacks() {
        val v = KeyTestView(ctx)
        v.open()
        // Volume up is not consumed; it is shown as keycode 24, Android's KEYCODE_VOLUME_UP.
        assertFalse(v.onKey(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        v.shows("kc=24", "Scancode 0")
        // Only the third back in a row returns true and ends the test view.
        val backs = (1..3).map { v.onKey(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) }
        assertEquals(listOf(false, false, true), backs)
    }
}
