package de.telsalix.jaytrxpoc

import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.view.KeyEvent
import de.telsalix.jaytrxpoc.data.AppState
import de.telsalix.jaytrxpoc.data.NetworkProfile
import de.telsalix.jaytrxpoc.data.TgEntry
import de.telsalix.jaytrxpoc.sstv.SstvItem
import de.telsalix.jaytrxpoc.sstv.SstvSession
import de.telsalix.jaytrxpoc.stubs.FmReflector
import de.telsalix.jaytrxpoc.ui.UiManager.Top
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs

/** SSTV and EasyPal sent from the SSTV screen of the program, received by a second station on the reflector stand-in. */
@RunWith(RobolectricTestRunner::class)
class SstvSendFromScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val refl = FmReflector(mapOf("DL1AAA" to "ka", "DL2BBB" to "kb"))
    private var far: RadioController? = null

    @After fun tearDown() {
        endMain()
        RadioSession.controller?.disconnect(); RadioSession.controller = null
        far?.disconnect(); refl.close(); SstvSession.setOnTg(false)
        for (c in listOf(de.telsalix.jaytrxpoc.hw.DialLink::class.java, de.telsalix.jaytrxpoc.hw.CubeLink::class.java))
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Thread.sleep(400)
    }

    private fun key(a: MainActivity, code: Int) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** Mean difference per colour value between two stored pictures of the same size. */
    private fun diff(a: SstvItem, b: SstvItem): Double {
        val (x, y) = listOf(a, b).map { BitmapFactory.decodeFile(SstvSession.imageFile(it).path) }
        val (p, q) = listOf(x, y).map { IntArray(x.width * x.height).also { px -> it.getPixels(px, 0, x.width, 0, 0, x.width, x.height) } }
        return p.indices.sumOf { i -> (0..16 step 8).sumOf { s -> abs((p[i] shr s and 255) - (q[i] shr s and 255)) } }.toDouble() / (3 * p.size)
    }

    @Test fun sstvAndEasyPalSentWithSendenAreDecodedByTheFarStation() {
        AppState::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        SstvSession::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
        SstvSession.init(app); SstvSession.items.clear()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        val st = AppState.get(app)
        st.profiles.clear(); st.profiles += NetworkProfile("Test", "127.0.0.1", refl.port, refl.port, "DL1AAA", "ka", 26, "26")
        st.tgs.clear(); st.tgs += TgEntry(26); st.autoConnect = true; st.save()
        val a = startMain().get()
        val ui = a.ui
        assertTrue(idleUntil(6000) { ui.online })
        // The far station: the program's RadioController on the SSTV TG; its RX feeds the SSTV decoders.
        val bUi = FmPathTest.Ui()
        val b = RadioController("127.0.0.1", refl.port, refl.port, "DL2BBB", "kb", 26, "26", bUi).also { far = it }
        b.connect()
        assertTrue(idleUntil(5000) { b.isConnected && "tg 0" in bUi.events })
        b.selectTg(SstvSession.TG)
        // Key 2 opens the TG entry, the rest is typed in its field and "Fertig" tapped; ◄ to the SSTV screen.
        key(a, KeyEvent.KEYCODE_2)
        edit(ui.keyboard)!!.append("6599"); find(ui.keyboard, "Fertig")!!.performClick()
        assertTrue(idleUntil(5000) { ui.activeTg == SstvSession.TG && refl.clients().all { it.tg == SstvSession.TG } })
        key(a, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(Top.SSTV, ui.top)
        // The card as composed (no photo; this host draws no text), sent in turn; the far side's picture is held against the sent one.
        for ((n, mode) in listOf("Robot 36", "EasyPal B · QAM16 · RS4", "Martin 1").withIndex()) {
            find(ui.sstvView, "Bild senden")!!.performClick()
            val modus = texts(ui.sstvView).firstOrNull { it.startsWith("Modus:") }
            assertTrue("${texts(ui.sstvView)}", modus != null)
            find(ui.sstvView, modus!!)!!.performClick()
            find(ui.quickMenu, mode)!!.performClick()
            find(ui.sstvView, "SENDEN")!!.performClick()
            assertTrue("$mode: ${texts(ui.overlay)}", SstvSession.sending)
            assertTrue(mode, idleUntil(150_000) { !SstvSession.sending && SstvSession.items.count { it.kind == "tx" } > n &&
                SstvSession.items.any { it.kind == "rx" && mode.startsWith(it.mode) } })
            val rx = SstvSession.items.first { it.kind == "rx" && mode.startsWith(it.mode) }
            val tx = SstvSession.items.first { it.kind == "tx" }
            assertTrue("$mode: ${diff(rx, tx)}", diff(rx, tx) < 6)
        }
    }
}
