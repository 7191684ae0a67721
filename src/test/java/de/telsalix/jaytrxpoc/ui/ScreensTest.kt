/*
 * These Robolectric tests build each screen view directly on the application context and feed it
 * data through its setters. They then read what a user would see through the view-tree helpers,
 * tap visible texts and check which callbacks fired. `shows` passes when each expected piece
 * appears somewhere in the visible text. `tap` needs an exact text match and climbs to the nearest
 * ancestor that has a click listener. Each test runs with the touchscreen feature on, and the
 * feature is switched off again afterwards.
 */
package de.telsalix.jaytrxpoc.ui

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import de.telsalix.jaytrxpoc.data.AprsMessages
import de.telsalix.jaytrxpoc.data.AprsStore
import de.telsalix.jaytrxpoc.data.ChatStore
import de.telsalix.jaytrxpoc.data.HeardEntry
import de.telsalix.jaytrxpoc.data.MonitorStore
import de.telsalix.jaytrxpoc.data.Repeaters
import de.telsalix.jaytrxpoc.data.TgEntry
import de.telsalix.jaytrxpoc.sstv.DrmTxProfile
import de.telsalix.jaytrxpoc.sstv.SstvItem
import de.telsalix.jaytrxpoc.sstv.SstvMode
import de.telsalix.jaytrxpoc.sstv.SstvSession
import de.telsalix.jaytrxpoc.ui.screens.*
import de.telsalix.jaytrxpoc.ui.widgets.LandPanel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// View-tree helpers shared by the ui tests: what a user sees, and a tap on a visible text.
internal fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
/**
 * A view counts as visible only when it and every ancestor that is a View have VISIBLE; both
 * INVISIBLE and GONE fail the check. A parent that is null or not a View ends the walk with true.
 */
internal fun View.vis(): Boolean = visibility == View.VISIBLE && ((parent as? View)?.vis() ?: true)
/**
 * Texts are joined in pre-order tree order with "|", so a single check can only span two texts if
 * the expected part itself contains "|".
 */
internal fun View.shown(): String = all().filter { it is TextView && it.vis() }.joinToString("|") { (it as TextView).text }
/**
 * This is a substring check, so padding or extra text around an expected part goes unverified. The
 * failure message holds both the missing part and the whole visible string.
 */
internal fun View.shows(vararg parts: String) = shown().let { s -> parts.forEach { assertTrue("'$it' in $s", s.contains(it)) } }
internal fun View.tap(text: String) {
    // Unlike `shows`, this needs the whole text to match. `first` throws when no visible TextView
    // carries exactly that text.
    var v: View = all().first { it is TextView && it.vis() && it.text.toString() == text }
    // The walk climbs to the nearest ancestor with a click listener. If none exists up to the top,
    // the cast of the missing parent throws.
    while (!v.hasOnClickListeners()) v = v.parent as View
    v.performClick()
}
internal fun setTouch(ctx: Context, on: Boolean) {
    // `Theme.init` is called after the feature flag changes, so it reads the new value.
    shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, on)
    Theme.init(ctx)
}

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets its own timestamp. Times given
     * relative to it, such as `now - 5_000`, fix the ages the screens show.
     */
    private val now = System.currentTimeMillis()

    @Before fun touch() = setTouch(ctx, true)
    /**
     * Resetting the feature to off leaves later tests in the same process starting without a
     * touchscreen.
     */
    @After fun keypad() = setTouch(ctx, false)

    @Test fun mainScreenShowsTalkerTgBarsAndTx() {
        val v = MainScreenView(ctx)
        var tgTaps = 0; var ended = false
        v.onTgTap = { tgTaps++ }; v.onEndPrivateCall = { ended = true }
        v.setOwnCall("DL1ABC"); v.setProfileName(" Home "); v.setOnline(true)
        v.setCall("DB0XYZ", "Hans", "Karlsruhe"); v.setTg(262, "Deutschland")
        v.setUpdateBar("1.0.99.86 → 1.0.99.90"); v.setPrivateCallBar("DL2XYZ")
        // This is a substring match, so the `" Home "` given above passes as "Home" without
        // checking how the padding is handled.
        v.shows("DL1ABC", "Home", "DB0XYZ", "Hans", "Karlsruhe", "TG 262", "Deutschland",
            "UPDATE 1.0.99.86 → 1.0.99.90", "EINZELRUF mit", "DL2XYZ")
        v.tap("TG 262"); v.tap("Beenden")
        assertEquals(1, tgTaps); assertTrue(ended)
        v.setTx(true); v.setTot(42); v.setChatBadge(true, 3)
        v.shows("TX AUSSTEUERUNG", "TOT 42s", "CLIP")
        // `setChatBadge(true, 3)` must not put the speech-balloon character into any visible text
        // in this state.
        assertFalse(v.shown().contains("💬"))
    }

    @Test fun idleScanShowsProfileAndFiveRecentCalls() {
        val v = IdleScanView(ctx)
        v.setProfileName("Home"); v.setOnline(false); v.setMonitorCount(4)
        // This builds seven entries, DL1AA to DL7AA, on TGs 261 to 267. Seeing DL5AA and TG 265
        // but not DL6AA means only the first five are shown, in the given order.
        v.setEntries((1..7).map { HeardEntry("DL${it}AA", "", 260 + it, now) })
        v.shows("«» Home", "4 Monitor-TGs", "DL1AA", "TG 265", "DL5AA")
        assertFalse(v.shown().contains("DL6AA"))
    }

    @Test fun landPanelTabsFillAndPickLiveHeardBuddyTgAndListeners() {
        // The live row starts 5 s before `now`, which the panel shows as "0:05". The heard entry
        // is on TG 91, which the buddy tap later follows.
        val store = MonitorStore().apply { liveStart(262, "DB0XYZ", now - 5_000); addHeard(91, "DL1ABC", now - 60_000) }
        val picks = mutableListOf<String>()
        val host = object : LandPanel.Host {
            override fun onPickTg(tg: Int) { picks += "live $tg" }
            override fun onFollowBuddy(tg: Int) { picks += "buddy $tg" }
            override fun onPickFromTgList(tg: Int, pc: Boolean) { picks += "tg $tg $pc" }
            override fun fillLive(v: LiveMonitorView, now: Long) = v.setRows(store.liveRows(), now)
            override fun fillHeard(v: LastheardView, now: Long) = v.setEntries(store.heard(), now)
            override fun fillBuddy(v: BuddyListView, now: Long) =
                v.update(listOf("DL1ABC", "DK9ZZ"), store, now, { null }, { store.lastHeardOf(it) })
            override fun fillTg(v: TgListView) = v.setTgs(listOf(TgEntry(262, "Deutschland"), TgEntry(4711, pc = true)), 262)
            override fun fillListeners(v: ListenersView) = v.setData(262, "Deutschland", listOf("DL1ABC" to "Hans"), web = 2)
        }
        val p = LandPanel(ctx, "test", 0, host)
        p.refresh(now)
        p.shows("● 1 aktiv", "TG 262", "DB0XYZ", "0:05")
        p.tap("DB0XYZ")
        p.tap("LH"); p.shows("DL1ABC", "TG 91")
        // DK9ZZ has no record in the store, so it is expected to show as "Not Seen". Tapping
        // DL1ABC calls `onFollowBuddy` with its last heard TG, 91.
        p.tap("Buddy"); p.shows("Not Seen", "zuletzt"); p.tap("DL1ABC")
        // The host supplies one talkgroup and one private-call entry, which gives "1 TGs · 1 PC".
        // Tapping the 4711 row reports `pc = true`.
        p.tap("TG"); p.shows("1 TGs · 1 PC", "Deutschland", "Einzelruf"); p.tap("PC 4711")
        p.tap("👁"); p.shows("👥 TG 262 · Deutschland", "1 aktiv · 2 Web", "📡 DL1ABC", "2 hören im Web")
        assertEquals(listOf("live 262", "buddy 91", "tg 4711 true"), picks)
        // A new panel built with the same arguments is expected to open on tab index 4, the fifth
        // tab (👁), which was the last one chosen above.
        assertEquals(4, LandPanel(ctx, "test", 0, host).tab)
    }

    @Test fun chatShowsHistoryAndSendsTrimmedInput() {
        val v = ChatView(ctx)
        val sent = mutableListOf<String>()
        v.onSendText = { sent += it }
        v.setData("DL2XYZ", false, listOf(ChatStore.Msg("DL2XYZ", "DL2XYZ", "Hallo", "12:00", "m1", false, now)), 3)
        v.shows("Hallo", "● 3 online")
        val input = v.all().filterIsInstance<EditText>().first()
        // The first tap sends the trimmed text "73" and empties the field. The second tap, on an
        // empty field, must send nothing, so `sent` keeps one entry.
        input.setText("  73 "); v.tap("➤"); v.tap("➤")
        assertEquals(listOf("73"), sent)
        assertEquals("", input.text.toString())
    }

    @Test fun aprsStationDetailAndMessageButton() {
        val v = AprsStationsView(ctx)
        var picked = ""
        v.onPick = { picked = it }
        v.update(listOf(AprsStore.Near(AprsStore.Station("DB0ABC", 49.0, 8.4, '/', '#', "Digi Karlsruhe", now), 12.34, 90)))
        v.shows("DB0ABC", "Digi Karlsruhe", "12.3 km")
        v.tap("DB0ABC")
        // The list shows 12.34 km as "12.3 km", while the detail uses a decimal comma ("12,3 km")
        // and five decimals for the coordinates.
        v.shows("12,3 km", "49.00000, 8.40000", "Digi Karlsruhe")
        v.tap("✉ Nachr.")
        // The message button hands the station's call to `onPick` and closes the detail.
        assertEquals("DB0ABC", picked); assertFalse(v.isDetailOpen)
    }

    @Test fun aprsMessageOpensAndReplies() {
        val v = AprsMessagesView(ctx)
        var reply = ""
        v.onReply = { reply = it }
        v.update(listOf(AprsMessages.Msg("DL2XYZ", "Treffen 18 Uhr?", "1", now, incoming = true)))
        v.shows("● 1 neu", "DL2XYZ", "Treffen 18 Uhr?")
        v.tap("DL2XYZ")
        v.shows("von DL2XYZ", "↩ Antwort", "🗑 Löschen")
        assertFalse(v.shown().contains("Nochmal"))
        v.tap("↩ Antwort")
        assertEquals("DL2XYZ", reply); assertFalse(v.isDetailOpen())
        // SUCHEN stays chosen while a message comes in: OK searches and does not empty the list.
        v.onSearch = { reply = "SUCHEN" }; v.onClear = { reply = "LEEREN" }
        repeat(4) { v.moveSelection(-1) }
        v.update(listOf(AprsMessages.Msg("DL2XYZ", "Treffen 18 Uhr?", "1", now, incoming = true),
            AprsMessages.Msg("DL2XYZ", "noch da?", "2", now + 1, incoming = true)))
        v.onOk()
        assertEquals("SUCHEN", reply)
    }

    @Test fun aprsMapTapOnStationShowsCard() {
        val v = AprsMapView(ctx)
        var picked: AprsStore.Near? = null
        v.onPick = { picked = it }
        val near = AprsStore.Near(AprsStore.Station("DL3XYZ-9", 49.0, 8.4, '/', '>', "mobil", now), 0.0, 0)
        v.setData(49.0, 8.4, listOf(near))
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 480, 800)
        // This picks the inner drawing view: a leaf whose class is nested in AprsMapView, so its
        // name starts with "AprsMapView$".
        val map = v.all().first { it !is ViewGroup && it.javaClass.name.startsWith(AprsMapView::class.java.name + "$") }
        val t = SystemClock.uptimeMillis()
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A down/up pair with the same timestamps at the map's centre hits the station,
            // because it sits exactly on the map centre given to `setData`.
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, a, map.width / 2f, map.height / 2f, 0))
        assertEquals(near, picked)
        // A distance of 0.0 with bearing 0 gives "0.0 km · 0°". A timestamp equal to `now` gives
        // "gerade eben".
        v.shows("DL3XYZ-9 · 0.0 km · 0°", "gerade eben", "mobil")
        v.tap("✕"); assertFalse(v.shown().contains("gerade eben"))
    }

    @Test fun nearbyRepeaterTapPicksItsTg() {
        val v = NearbyView(ctx)
        var tg = 0
        v.onPick = { tg = it }
        v.setRows(listOf(Repeaters.Near(Repeaters.Rptr("DB0KA", 49.0, 8.4, 439.4125, 431.8125, 26207, "Karlsruhe"), 123.4)))
        // The second frequency, 431.8125, appears in the subtitle. A distance of 123.4 is shown
        // without decimals as "123 km".
        v.shows("DB0KA", "Karlsruhe · 431.8125 MHz", "123 km", "TG 26207")
        v.tap("DB0KA")
        assertEquals(26207, tg)
    }

    @Test fun sstvGalleryDetailAnswerAndSend() {
        // Clearing the private static `app` field by reflection before `init(ctx)` ties the
        // session to this test's context instead of an earlier one.
        SstvSession::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
        SstvSession.items.clear(); SstvSession.init(ctx)
        SstvSession.items.add(SstvItem("i1", "DL2XYZ-5", "Robot36", now, 320, 240, false, "rx", previewOnly = true, tg = 26599))
        val sent = mutableListOf<String>()
        val v = SstvView(ctx)
        v.host = object : SstvView.Host {
            override fun toast(title: String, text: String, ok: Boolean) {}
            override fun onTg() = true
            override fun currentTg() = 26599
            override fun blockReason(): String? = null
            override fun myCall() = "DL1ABC"
            override fun pickImage() {}
            override fun hasCamera() = false
            override fun takePhoto() {}
            override fun pickMode(done: (SstvMode, DrmTxProfile?) -> Unit) {}
            override fun edit(title: String, initial: String, numeric: Boolean, done: (String) -> Unit) {}
            override fun goToTg(tg: Int) {}
            override fun send(rgb: ByteArray, preview: Bitmap, source: Bitmap?, mode: SstvMode, call: String, cw: String?) {
                // Each send records the call, the mode name, and whether the RGB buffer holds
                // exactly three bytes per preview pixel.
                sent += "$call ${mode.name} ${rgb.size == preview.width * preview.height * 3}"
            }
            override fun sendEasyPal(preview: Bitmap, source: Bitmap?, call: String, profile: DrmTxProfile, waterfall: String?) {}
            override fun share(it: SstvItem) {}
            override fun saveImages(list: List<SstvItem>, done: () -> Unit) {}
        }
        v.update()
        v.shows("TG 26599 ⇄", "Bild senden", "RX (1)", "TX (0)", "DL2XYZ-5")
        v.tap("DL2XYZ-5")
        v.shows("DL2XYZ-5 · Robot36", "Antworten", "Original laden", "In Galerie sichern")
        // The reply goes to the base call, without the "-5" SSID of the sender.
        v.tap("Antworten"); v.shows("An: DL2XYZ")
        v.tap("SENDEN")
        assertEquals(1, sent.size); assertTrue(sent[0], sent[0].startsWith("DL2XYZ ") && sent[0].endsWith(" true"))
        v.shows("Bild senden", "RX (1)")
        // A draft kept by back, opened and deleted: back does not keep it again.
        v.tap("DL2XYZ-5"); v.tap("Antworten"); v.onBack()
        // The drafts tab label carries the current count, so it is built from
        // `SstvSession.drafts.size` rather than a fixed number.
        v.tap("Entw. (${SstvSession.drafts.size})"); v.tap("✎ DL2XYZ"); v.tap("Entwurf löschen"); v.onBack()
        assertTrue(SstvSession.drafts.none { it.to == "DL2XYZ" })
    }
}
