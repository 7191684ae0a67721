/*
 * Bridges decoder callbacks into the shared SstvSession state. onStart sizes a grey pixel buffer
 * and posts the start of a receive, onRows writes rows into that buffer and posts a copy to the
 * live bitmap at most every 300 ms, and onDone or onDrop end the receive. Decoder callbacks write
 * livePx, liveW, liveH and lastPublish directly on the calling thread, while the flags and bitmap
 * fields change only inside main.post blocks. onDone stores the finished image unless the sender
 * call ends in -BAKE.
 */
package de.telsalix.jaytrxpoc.sstv

import android.graphics.Bitmap
import de.telsalix.jaytrxpoc.DebugLog
import de.telsalix.jaytrxpoc.Notifier
import de.telsalix.jaytrxpoc.sstv.SstvSession.app
import de.telsalix.jaytrxpoc.sstv.SstvSession.changed
import de.telsalix.jaytrxpoc.sstv.SstvSession.lastPublish
import de.telsalix.jaytrxpoc.sstv.SstvSession.liveBitmap
import de.telsalix.jaytrxpoc.sstv.SstvSession.liveCall
import de.telsalix.jaytrxpoc.sstv.SstvSession.liveH
import de.telsalix.jaytrxpoc.sstv.SstvSession.liveMode
import de.telsalix.jaytrxpoc.sstv.SstvSession.liveProgress
import de.telsalix.jaytrxpoc.sstv.SstvSession.livePx
import de.telsalix.jaytrxpoc.sstv.SstvSession.liveStartedAt
import de.telsalix.jaytrxpoc.sstv.SstvSession.liveTg
import de.telsalix.jaytrxpoc.sstv.SstvSession.liveW
import de.telsalix.jaytrxpoc.sstv.SstvSession.main
import de.telsalix.jaytrxpoc.sstv.SstvSession.newId
import de.telsalix.jaytrxpoc.sstv.SstvSession.onLive
import de.telsalix.jaytrxpoc.sstv.SstvSession.onToast
import de.telsalix.jaytrxpoc.sstv.SstvSession.receiving
import de.telsalix.jaytrxpoc.sstv.SstvSession.rgbToBitmap
import de.telsalix.jaytrxpoc.sstv.SstvSession.store
import de.telsalix.jaytrxpoc.sstv.SstvSession.talker
import de.telsalix.jaytrxpoc.sstv.SstvSession.tgNow

/**
 * SSTV decoder listener: fills the live preview (throttled) and stores the
 * finished image; UI state is updated on the main handler.
 */
internal class DecoderListener : SstvDecoder.Listener {
    override fun onStart(mode: SstvMode) {
        // lastPublish is reset to 0 so the first onRows of a new image publishes at once.
        liveW = mode.width; liveH = mode.height; lastPublish = 0
        // Grauer Platzhalter im Zielformat
        livePx = IntArray(liveW * liveH) { 0xFF282828.toInt() }
        val bmp = Bitmap.createBitmap(liveW, liveH, Bitmap.Config.ARGB_8888)
        main.post {
            receiving = true; liveMode = mode.name; liveCall = talker; liveProgress = 0f
            liveBitmap = bmp; liveStartedAt = System.currentTimeMillis()
            liveTg = tgNow()   // TG des Empfangs
            DebugLog.log("SSTV: Empfang ${mode.name} von $liveCall")
            changed()
        }
    }

    override fun onRows(y: Int, rows: Int, width: Int, rgb: ByteArray) {
        // Rows of another width, or rows running past the image height, are ignored because the
        // index loop below would write outside livePx.
        if (width != liveW || y + rows > liveH) return
        var j = 0
        for (i in y * width until (y + rows) * width) {
            // Each pixel takes three bytes R, G, B from rgb starting at index 0; for example 0x10,
            // 0x20, 0x30 becomes 0xFF102030.
            livePx[i] = (0xFF shl 24) or
                ((rgb[j].toInt() and 0xFF) shl 16) or
                ((rgb[j + 1].toInt() and 0xFF) shl 8) or
                (rgb[j + 2].toInt() and 0xFF)
            j += 3
        }
        val now = System.currentTimeMillis()
        if (now - lastPublish < 300) return   // ~3 FPS Veröffentlichung
        lastPublish = now
        // The copy gives the main thread's setPixels a snapshot while the decoder keeps writing
        // livePx.
        val snap = livePx.copyOf()
        val (lw, lh) = liveW to liveH
        // Progress is rows done over height; for example y=120, rows=8 and height 256 give 0.5.
        val prog = (y + rows).toFloat() / lh.toFloat()
        main.post {
            // A post queued before onDone or onDrop ran must not refill a preview that has already
            // been cleared.
            if (!receiving) return@post
            liveBitmap?.setPixels(snap, 0, lw, 0, 0, lw, lh)
            liveProgress = prog
            onLive?.invoke()
        }
    }

    override fun onDone(mode: SstvMode, rgb: ByteArray, rows: Int, full: Boolean) {
        val bmp = rgbToBitmap(rgb, mode.width, mode.height)
        main.post {
            receiving = false; liveBitmap = null
            val call = liveCall.ifBlank { "?" }
            if (call.uppercase().endsWith("-BAKE")) {
                // Bilder von Baken werden nicht in der Galerie gespeichert.
                DebugLog.log("SSTV: Bake von $call nicht gespeichert")
                changed()
                return@post
            }
            // The item is flagged incomplete when full is false; its start time and TG come from
            // the values posted in onStart.
            val item = SstvItem(newId(), call, mode.name, liveStartedAt,
                mode.width, mode.height, !full, "rx", tg = liveTg)
            store(item, null, bmp)
            DebugLog.log("SSTV: Bild von $call gespeichert (${mode.name}, $rows Zeilen${if (full) "" else ", unvollständig"})")
            onToast?.invoke("🖼 SSTV", "$call · ${mode.name}", true)
            Notifier.sstv(app, call, mode.name)
            changed()
        }
    }

    override fun onDrop() {
        // A dropped receive clears the preview without storing anything.
        main.post { receiving = false; liveBitmap = null; changed() }
    }
}
