/*
 * Tests the SSTV path end to end. Test cards are encoded to 16-bit PCM, optionally passed through
 * Opus in 20 ms frames as on a talk group, and decoded back; the mean per-byte difference serves
 * as the measure of quality. SstvSession is a shared object, so fresh() rebinds it to this test's
 * app and empties its gallery before each test, and tests reset settings they change, such as
 * setOnTg or autoDeleteDays. Gallery entries, files and notifications are produced on other
 * threads or through looper posts, so tests poll with waitFor instead of asserting right after a
 * call.
 */
package de.telsalix.jaytrxpoc.sstv

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import de.telsalix.jaytrxpoc.audio.OpusCodec
import de.telsalix.jaytrxpoc.stubs.HttpsStandin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class SstvTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** SstvSession is an object: point it at this test's app and an empty gallery. */
    @Before fun fresh() {
        // Sets the private static app field back to null through reflection, then init is called
        // with this test's application.
        SstvSession::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
        SstvSession.items.clear()
        SstvSession.init(app)
    }

    /** Test card: colour ramps with a chequer in blue. */
    private fun card(m: SstvMode) = ByteArray(m.width * m.height * 3).also {
        // Three bytes per pixel in R, G, B order: red rises with x, green with y, and blue
        // switches between 30 and 220 in 40-pixel squares; at width 320, x = 160 gives red 160 *
        // 255 / 320 = 127.
        for (y in 0 until m.height) for (x in 0 until m.width) {
            val i = (y * m.width + x) * 3
            it[i] = (x * 255 / m.width).toByte(); it[i + 1] = (y * 255 / m.height).toByte()
            it[i + 2] = (if ((x / 40 + y / 40) % 2 == 0) 30 else 220).toByte()
        }
    }

    private fun encode(m: SstvMode, rgb: ByteArray, cw: String? = null): ShortArray {
        val e = SstvEncoder.create(m, rgb)!!
        if (cw != null) assertTrue(e.setCw(cw, SstvSession.CW_WPM, SstvSession.CW_HZ))
        // total is the sample count of the whole transmission, so one read fills the buffer before
        // the encoder is released.
        return ShortArray(e.total.toInt()).also { e.read(it); e.release() }
    }

    /**
     * The mean absolute difference per colour byte, on a scale of 0 to 255; the tests count a
     * value below 6 as close.
     */
    private fun diff(a: ByteArray, b: ByteArray) =
        a.indices.sumOf { abs((a[it].toInt() and 255) - (b[it].toInt() and 255)) }.toDouble() / a.size

    /** Over the TG: 20-ms frames through Opus at 40 kbit/s, as the FM RX hands them on. */
    private fun overTg(pcm: ShortArray): List<ShortArray> {
        val tx = OpusCodec().apply { initSstvEncoder(40_000) }
        val rx = OpusCodec().apply { initDecoder() }
        // 320 samples per 20 ms frame means 16 kHz audio. 15 frames are added beyond the whole
        // frames, and the first of them carries any remainder, zero-filled; for example, 1000
        // samples give 1000 / 320 + 15 = 18 frames.
        return (0 until pcm.size / 320 + 15).map { i ->
            val f = ShortArray(320); if (i * 320 < pcm.size) pcm.copyInto(f, 0, i * 320, minOf(pcm.size, i * 320 + 320))
            rx.decode(tx.encode(f)!!)!!
        }
    }

    private fun waitFor(cond: () -> Boolean) {
        // Up to 1000 rounds of draining the main looper and sleeping 20 ms, so roughly 20 seconds
        // before the test fails.
        repeat(1000) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(20) }
        fail("timeout")
    }

    private fun decode(pcm: ShortArray): Triple<SstvMode, ByteArray, Boolean>? {
        var got: Triple<SstvMode, ByteArray, Boolean>? = null
        val d = SstvDecoder(object : SstvDecoder.Listener {
            override fun onStart(mode: SstvMode) {}
            override fun onRows(y: Int, rows: Int, width: Int, rgb: ByteArray) {}
            // Only the final picture is kept; got stays null if the decoder never finishes a
            // picture.
            override fun onDone(mode: SstvMode, rgb: ByteArray, rows: Int, full: Boolean) { got = Triple(mode, rgb, full) }
            override fun onDrop() {}
        })
        d.feed(pcm); d.end(); d.release()
        return got
    }

    @Test fun eachModeComesBackCloseToThePicture() {
        // The three named modes must be among the modes tested.
        assertTrue(SstvModes.all.map { it.name }.containsAll(listOf("Martin 1", "Robot 36", "PD120")))
        for (m in SstvModes.all) {
            val rgb = card(m)
            val (mode, back, full) = decode(encode(m, rgb))!!
            assertEquals(m, mode); assertTrue(full)
            // Each mode must decode as itself, complete, with a mean error below 6.
            assertTrue("${m.name}: ${diff(rgb, back)}", diff(rgb, back) < 6)
        }
    }

    @Test fun receivedOnTheTgGivesLivePictureGalleryAndNotice() {
        val m = SstvModes.named("Robot 36")!!
        val frames = overTg(encode(m, card(m)))
        var live = false
        // live is set only when a live bitmap exists and is labelled with the mode being sent.
        SstvSession.onLive = { if (SstvSession.liveBitmap != null && SstvSession.liveMode == m.name) live = true }
        SstvSession.setOnTg(true)
        // The talker set before feeding is the call that the received item is filed under.
        SstvSession.talker = "DL1ABC"
        frames.forEach(SstvSession::feed)
        waitFor { SstvSession.items.size == 1 }
        val item = SstvSession.items[0]
        assertTrue(live)
        assertEquals(listOf("DL1ABC", "Robot 36", "rx", false), listOf(item.call, item.mode, item.kind, item.partial))
        waitFor { SstvSession.imageFile(item).exists() && SstvSession.thumbFile(item).exists() }
        val n = shadowOf(SstvSession.app.getSystemService(NotificationManager::class.java)).allNotifications
        // The notice text is the call and the mode joined by a middle dot.
        assertEquals("DL1ABC · Robot 36", n.single { it.channelId == "jaytrx_sstv" }.extras.getString(Notification.EXTRA_TEXT))
        // Cut off halfway: a beacon's picture is not kept, anyone else's is kept as partial.
        SstvSession.talker = "DB0XYZ-BAKE"
        frames.take(frames.size / 2).forEach(SstvSession::feed); SstvSession.rxEnd()
        // Waits until the beacon's reception has been shown live and has ended.
        waitFor { SstvSession.liveCall == "DB0XYZ-BAKE" && !SstvSession.receiving }
        SstvSession.talker = "DL2XYZ"
        frames.take(frames.size / 2).forEach(SstvSession::feed); SstvSession.rxEnd()
        // The count reaches two only after DL2XYZ's half picture, which shows the beacon added
        // nothing; the newest item sits at index 0.
        waitFor { SstvSession.items.size == 2 }
        assertEquals(listOf("DL2XYZ", true), SstvSession.items[0].let { listOf(it.call, it.partial) })
        SstvSession.setOnTg(false)
    }

    @Test fun composedCardWithDraftAndTemplateBecomesAudioWithCwId() {
        val photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        val l = SstvLayout(textMode = 2, tx = 0.5f, ty = 0.6f, color = 2, font = 3)
        val d = SstvDraft(SstvSession.newDraftId(), System.currentTimeMillis(), "DL2XYZ", "595", "73",
            l, "PD120", burnText = true, alreadyHasText = false, template = true)
        val m = SstvModes.named(d.modeName)!!
        val lines = listOf("${d.to} de DL1ABC", "RST ${d.rst} ${d.extra}")
        // Renders the photo with the two text lines into a card sized for PD120.
        val card = SstvCompose.render(photo, m, lines, d.layout)
        SstvSession.saveDraft(d, photo, card)
        assertEquals(d, SstvSession.drafts[0])
        assertTrue(SstvSession.draftSource(d).exists() && SstvSession.draftThumb(d).exists())
        // The template flag is saved in drafts.json under the key tpl.
        assertTrue(File(app.filesDir, "sstv/drafts.json").readText().contains("\"tpl\":true"))
        val rgb = SstvCompose.rgbOf(card)
        val plain = encode(m, rgb)
        val withCw = encode(m, rgb, "DL1ABC")
        // The CW id must add more than three seconds, that is 48000 samples at 16 kHz.
        assertTrue(withCw.size > plain.size + 16000 * 3)
        val (mode, back, _) = decode(withCw)!!
        // The CW tail after the picture must not stop the decoder from recovering the picture.
        assertEquals(m, mode); assertTrue(diff(rgb, back) < 6)
        SstvSession.deleteDraft(d.id)
        assertFalse(SstvSession.drafts.any { it.id == d.id } || SstvSession.draftSource(d).exists())
    }

    @Test fun easyPalSentAndReceivedThroughTheModem() {
        val pic = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        val packets = ArrayList<ByteArray>()
        var ended = false
        // Three callbacks: outgoing Opus packets are collected, the second callback is ignored,
        // and the third marks the end of sending.
        val link = SstvLink({ packets.add(it) }, {}, { ended = true })
        assertTrue(SstvSession.sendEasyPal(pic, null, "dl1abc", SstvSession.EASYPAL_PROFILES[0], link))
        waitFor { ended && SstvSession.items.any { it.kind == "tx" } }
        val rx = OpusCodec().apply { initDecoder() }
        // With no talker set, the call on the received item can only come from the EasyPal data
        // itself, and it comes back upper-cased.
        SstvSession.talker = ""
        SstvSession.setOnTg(true)
        // The sent packets are Opus, so they are decoded to PCM before being fed to the session.
        packets.forEach { SstvSession.feed(rx.decode(it)!!) }
        waitFor { SstvSession.items.any { it.kind == "rx" } }
        val got = SstvSession.items.first { it.kind == "rx" }
        assertEquals(listOf("DL1ABC", "EasyPal"), listOf(got.call, got.mode))
        // The DRM decoder reports mode "B" for the first profile.
        assertEquals("B", SstvSession.drm.mode)
        SstvSession.setOnTg(false)
    }

    @Test fun galleryPrunesOldReceptionsDeletesAndExports() {
        val bmp = Bitmap.createBitmap(320, 256, Bitmap.Config.ARGB_8888)
        // Ten days back, which is older than the seven-day limit set below.
        val old = System.currentTimeMillis() - 10 * 86_400_000L
        val rxOld = SstvItem("a", "DL1ABC", "Martin 1", old, 320, 256, false, "rx")
        val txOld = SstvItem("b", "DL1ABC/P", "Martin 1", old, 320, 256, false, "tx")
        val rxNew = SstvItem("c", "DL2XYZ", "Martin 1", System.currentTimeMillis(), 320, 256, false, "rx")
        listOf(rxOld, txOld, rxNew).forEach { SstvSession.store(it, null, bmp) }
        waitFor { SstvSession.items.size == 3 }
        // Setting the limit prunes at once: the old reception goes, the old transmission stays,
        // and the remaining items are newest first.
        SstvSession.autoDeleteDays = 7
        assertEquals(listOf("c", "b"), SstvSession.items.map { it.id })
        assertFalse(SstvSession.imageFile(rxOld).exists())
        val out = (1..2).map { n -> ByteArrayOutputStream().also {
            // Robolectric's content resolver hands these streams to writes on the two media URIs,
            // one stream per exported image.
            shadowOf(app.contentResolver).registerOutputStream(Uri.parse("content://media/external/images/media/$n"), it) } }
        var saved = -1
        SstvSession.saveToGallery(SstvSession.items.toList()) { saved = it }
        waitFor { saved >= 0 }
        assertEquals(2, saved)
        val names = shadowOf(app.contentResolver).insertStatements.map { it.contentValues.getAsString("_display_name") }
        // Display names follow SSTV-call-id.png, with the slash in DL1ABC/P replaced by an
        // underscore, in gallery order.
        assertEquals(listOf("SSTV-DL2XYZ-c.png", "SSTV-DL1ABC_P-b.png"), names)
        // The exported image is the stored file, byte for byte.
        assertArrayEquals(SstvSession.imageFile(rxNew).readBytes(), out[0].toByteArray())
        SstvSession.delete(setOf("b", "c"))
        assertTrue(SstvSession.items.isEmpty())
        assertFalse(SstvSession.imageFile(rxNew).exists() || SstvSession.thumbFile(txOld).exists())
        // Set back to 0, because SstvSession outlives this test.
        SstvSession.autoDeleteDays = 0
    }

    @Test fun serverPicturesListPushOriginalAndDataSaver() {
        HttpsStandin.start()
        SstvSession.setOnTg(false)
        // With the data saver off, server pictures are fetched in full.
        SstvSession.dataSaver = { false }
        SstvSession.syncFromServer()
        waitFor { SstvSession.items.size == 2 }
        // The server list yields two pictures, one of them marked partial.
        assertEquals(listOf("DK2XY" to true, "DL1ABC" to false), SstvSession.items.map { it.call to it.partial })
        assertTrue(SstvSession.items.all { it.kind == "server" && !it.previewOnly })
        // An "aktiv" message becomes the server status line, with call, mode and TG.
        SstvSession.onMqtt("fmn/sstv/aktiv", """{"status":"laeuft","call":"DO7QQ","modus":"Robot 36","tg":262}""")
        waitFor { SstvSession.serverActive == "DO7QQ sendet Robot 36 · TG 262" }
        // Pushed with the data saver on: the preview comes first, the original on request.
        SstvSession.dataSaver = { true }
        val url = "https://dashboard.fm-funknetz.de/listen/sstv/bild/a1b2-003"
        // ts_start is given in seconds, hence the division by 1000.
        SstvSession.onMqtt("fmn/sstv/last", """{"id":"a1b2-003","status":"fertig","ts_start":${System.currentTimeMillis() / 1000},
            "call":"DO7QQ","modus":"Robot 36","url_bild":"$url.png","url_vorschau":"$url-klein.png","breite":320,"hoehe":240,"tg":262}""")
        waitFor { SstvSession.items.size == 3 }
        val item = SstvSession.items[0]
        // With the data saver on, only the preview is fetched at first.
        assertEquals(listOf("DO7QQ", true, 262), listOf(item.call, item.previewOnly, item.tg))
        val n = shadowOf(SstvSession.app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("DO7QQ · Robot 36", n.single { it.channelId == "jaytrx_sstv" }.extras.getString(Notification.EXTRA_TEXT))
        // Fetches the full image, after which previewOnly turns false.
        SstvSession.loadOriginal(item)
        waitFor { !SstvSession.items[0].previewOnly }
        val png = SstvSession.imageFile(item).readBytes()
        // A PNG has an 8-byte signature, a 4-byte length and the IHDR tag before its 4-byte width,
        // so bytes 18 and 19 hold the low 16 bits of the width; 320 is 0x01 0x40.
        assertEquals(320, (png[18].toInt() and 255) shl 8 or (png[19].toInt() and 255))   // IHDR width
    }
}
