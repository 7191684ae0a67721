package de.telsalix.jaytrxpoc.net

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Updater: prueft version.json und laedt bei Bedarf die APK herunter.
 */
object Updater {
    private const val BASE = "https://updates.example/jaytrx/"
    private const val VERSION_URL = BASE + "version.json"

    /** versionCode aus version.json (0 = unbekannt). */
    @Volatile var latestCode = 0; private set
    /** minVersionCode aus version.json (0 = nicht gesetzt). */
    @Volatile var minCode = 0; private set

    /** Ruft im Hintergrund version.json ab und meldet (neuer als currentCode, versionName,
     *  Download-URL); bei Fehler vor dem Lesen des versionName (false, "", ""). */
    fun check(currentCode: Int, cb: (Boolean, String, String) -> Unit) {
        Thread {
            var newer = false
            var name = ""
            var dl = ""
            try {
                val c = URL(VERSION_URL).openConnection() as HttpURLConnection
                c.connectTimeout = 6000; c.readTimeout = 6000; c.requestMethod = "GET"
                val txt = try { c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() }
                val j = JSONObject(txt)
                name = j.optString("versionName", "")
                val code = j.optInt("versionCode", 0)
                val min = j.optInt("minVersionCode", 0)
                latestCode = code; minCode = min
                newer = code > currentCode
                // Relative Pfade an "url" (Standard BASE) anhaengen.
                val rel = j.optString("apk", "")
                val base = j.optString("url", BASE)
                dl = when {
                    rel.startsWith("http") -> rel                 // bereits absolut
                    rel.isNotBlank() -> base.trimEnd('/') + "/" + rel
                    else -> ""
                }
            } catch (_: Exception) {
            }
            cb(newer, name, dl)
        }.apply { isDaemon = true }.start()
    }

    /** Laedt apkUrl nach dest und meldet den Erfolg (Datei groesser als 100000 Bytes). */
    fun download(apkUrl: String, dest: File, done: (Boolean) -> Unit) {
        Thread {
            var got = false
            try {
                dest.parentFile?.mkdirs()
                val c = (URL(apkUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 20000; requestMethod = "GET"
                    instanceFollowRedirects = true
                }
                try { c.inputStream.use { inp -> dest.outputStream().use { out -> inp.copyTo(out, 64 * 1024) } } } finally { c.disconnect() }
                got = dest.length() > 100_000   // grober Plausibilitaetscheck
            } catch (_: Exception) { got = false }
            done(got)
        }.apply { isDaemon = true }.start()
    }
}
