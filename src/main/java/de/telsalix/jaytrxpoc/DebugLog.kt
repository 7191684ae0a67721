/*
 * Keeps a size-capped debug log in the app's files directory and can upload it by HTTP. log()
 * stamps each message with the current epoch milliseconds and offers it to a bounded queue. A
 * single daemon writer thread turns the stamps into wall-clock times and appends batches through
 * writeBatch. writeBatch, clear and lines share the object's monitor, so trimming, truncating and
 * reading do not interleave. init must run first: until then file is null, and nothing is queued
 * or written.
 */
package de.telsalix.jaytrxpoc

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue

/**
 * Persistentes Debug-Log in die internen App-Dateien, lesbar nach dem Neustart.
 * **Off-Main-Thread**: Aufrufer legen nur in eine begrenzte Queue und kehren sofort
 * zurück; ein Background-Thread schreibt batchweise. Queue voll -> Zeile wird
 * verworfen, nie blockiert.
 */
object DebugLog {
    private const val MAX_BYTES = 256 * 1024
    private const val SEP = '\t'                 // trennt Ingest-Zeit von der Zeile
    @Volatile private var file: File? = null
    private val queue = LinkedBlockingQueue<String>(8000)   // Elemente: "<epochMs>\t<msg>"
    @Volatile private var writer: Thread? = null

    fun init(ctx: Context) {
        file = File(ctx.filesDir, "debug.log")
        startWriter()
        log("=== App-Start · " + SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(Date()) + " ===")
    }

    private fun startWriter() {
        if (writer != null) return
        val t = Thread {
            val batch = ArrayList<String>(256)
            val tsFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.GERMANY)
            while (true) {
                try {
                    // take() blocks until at least one line is queued, then drainTo adds up to 512
                    // more without waiting, so each write carries between 1 and 513 lines.
                    val first = queue.take()
                    batch.clear(); batch.add(first)
                    queue.drainTo(batch, 512)
                    val sb = StringBuilder(batch.size * 56)
                    for (raw in batch) {
                        val sep = raw.indexOf(SEP)
                        // A line with an unparsable stamp gets the placeholder time, and a line
                        // with no tab (or a leading one) is written unchanged; a normal entry
                        // comes out as "14:03:07.250  Service start: …".
                        if (sep > 0) {
                            val ts = raw.substring(0, sep).toLongOrNull()
                            val stamp = if (ts != null) tsFmt.format(Date(ts))
                                        else "--:--:--.---"
                            sb.append(stamp).append("  ").append(raw.substring(sep + 1)).append('\n')
                        } else sb.append(raw).append('\n')
                    }
                    writeBatch(sb.toString())
                } catch (_: InterruptedException) { return@Thread }
                  catch (_: Exception) { /* niemals den Writer killen */ }
            }
        }
        t.isDaemon = true
        t.name = "debuglog"
        t.start()
        writer = t
    }

    @Synchronized
    private fun writeBatch(text: String) {
        val f = file ?: return
        try {
            // Example: at 300 000 bytes the file is rewritten as the marker plus its last 131 072
            // characters, then the batch is appended; takeLast counts characters, not bytes.
            if (f.length() > MAX_BYTES) {
                val keep = f.readText().takeLast(MAX_BYTES / 2)
                f.writeText("… (gekürzt)\n$keep")
            }
            f.appendText(text)
        } catch (_: Exception) {}
    }

    fun log(msg: String) {
        if (file == null) return
        // offer() statt put(): bei voller Queue (Überlast) Zeile verwerfen, niemals blockieren
        queue.offer(System.currentTimeMillis().toString() + SEP + msg)
        Log.i("jaytrxLog", msg)
    }

    @Synchronized
    fun clear() {
        // Only lines still queued are dropped; a batch the writer has already taken is appended
        // after the truncation once the lock is free.
        queue.clear()
        try { file?.writeText("") } catch (_: Exception) {}
        log("=== Log geleert ===")
    }

    fun file(): File? = file

    /**
     * Sendet das Log als Datei (Text, ganzer Inhalt) per HTTP POST zum
     * Debug-Empfänger. Läuft im Hintergrund; [done] wird mit (erfolg, meldung)
     * aufgerufen.
     */
    fun sende(url: String, appVer: String, deviceId: String, note: String,
              done: (Boolean, String) -> Unit) {
        // done runs on this daemon thread, not the main thread, so callers must switch threads
        // before touching views.
        Thread {
            val text = try { file?.readText() ?: "" } catch (_: Exception) { "" }
            try {
                val now = Date()
                val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now)
                val read = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(now)
                // Every character outside A-Z, a-z and 0-9 becomes '-', e.g. "AB1/X" gives
                // "AB1-X"; the header lines keep the raw deviceId.
                val dev = deviceId.replace(Regex("[^A-Za-z0-9]"), "-")
                val fname = "jaytrxapp_${stamp}_$dev.log"
                val vorspann = buildString {
                    append("# JaYTrX-App Fehlerbericht\n")
                    append("# Datei: $fname\n")
                    append("# Abgesendet: $read\n")
                    append("# App: $appVer\n")
                    append("# Call/Gerät: $deviceId\n")
                    if (note.isNotBlank()) append("# Bemerkung: $note\n")
                    append("\n")
                }
                val body = (vorspann + text).toByteArray(Charsets.UTF_8)
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true
                    connectTimeout = 15000; readTimeout = 20000
                    setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                    setRequestProperty("X-App", "jaytrxapp")
                    setRequestProperty("X-Geraet", deviceId)
                    setRequestProperty("X-Datei", fname)
                }
                val code = try {
                    conn.outputStream.use { it.write(body) }
                    conn.responseCode
                } finally { conn.disconnect() }
                val ok = code in 200..299
                // The size is whole kilobytes of header plus log, so 1500 bytes reports "0 kB";
                // any status outside 200..299 is reported with its code.
                done(ok, if (ok) "gesendet (${body.size / 1024} kB)" else "Server: $code")
            } catch (e: Exception) {
                done(false, e.message ?: "Fehler")
            }
        }.apply { isDaemon = true; name = "debuglog-upload" }.start()
    }

    @Synchronized
    fun lines(): List<String> {
        // Lines are split on newline with blank ones removed; an absent or unreadable file yields
        // an empty list.
        return try { file?.readText()?.split("\n")?.filter { it.isNotBlank() } ?: emptyList() }
        catch (_: Exception) { emptyList() }
    }
}
