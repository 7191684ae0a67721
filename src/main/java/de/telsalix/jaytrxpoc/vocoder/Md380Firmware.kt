package de.telsalix.jaytrxpoc.vocoder

import android.content.Context
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Dateien des MD-380-Vocoders unter filesDir/md380: das Plugin (nativ, je ABI), die Firmware und
 * das SRAM-Abbild, das die Firmware zum Start braucht. Alles lädt das Gerät des Nutzers selbst von
 * der Quelle in AppState.md380FwUrl.
 */
object Md380Firmware {

    fun abi(): String = Build.SUPPORTED_ABIS.firstOrNull() ?: "?"

    fun pluginName(): String = "libmd380fw.so"

    private fun dir(ctx: Context) = File(ctx.filesDir, "md380")
    fun pluginFile(ctx: Context) = File(dir(ctx), pluginName())
    fun fwFile(ctx: Context) = File(dir(ctx), "md380fw.bin")
    fun coreFile(ctx: Context) = File(dir(ctx), "md380sram.bin")

    fun pluginInstalled(ctx: Context): Boolean = pluginFile(ctx).length() > 0
    fun firmwareReady(ctx: Context): Boolean = fwFile(ctx).length() > 0 && coreFile(ctx).length() > 0

    /**
     * Lädt Plugin (`<url>/<abi>/libmd380fw.so`), Firmware und SRAM-Abbild von [baseUrl].
     * Jede Datei geht erst unter .part und wird nach vollständigem Laden umbenannt.
     * @return true, wenn alle drei Dateien da sind
     */
    fun download(ctx: Context, baseUrl: String, step: (String) -> Unit = {}, log: (String) -> Unit = {}): Boolean {
        val base = baseUrl.trim().trimEnd('/')
        if (base.isBlank()) { log("keine Quelle eingestellt"); return false }
        dir(ctx).mkdirs()
        val files = listOf("${abi()}/${pluginName()}" to pluginFile(ctx), "md380fw.bin" to fwFile(ctx),
            "md380sram.bin" to coreFile(ctx))
        for ((path, dest) in files) {
            step("lade ${dest.name} …")
            try {
                val c = URL("$base/$path").openConnection() as HttpURLConnection
                c.connectTimeout = 10_000; c.readTimeout = 20_000
                try {
                    if (c.responseCode != 200) { log("$path: HTTP ${c.responseCode}"); return false }
                    val part = File(dest.path + ".part")
                    c.inputStream.use { i -> part.outputStream().use { i.copyTo(it) } }
                    if (part.length() <= 0 || !part.renameTo(dest)) { log("$path: leer"); return false }
                    log("$path: ${dest.length()} Byte")
                } finally { c.disconnect() }
            } catch (e: Exception) {
                log("$path: ${e.javaClass.simpleName}: ${e.message}"); return false
            }
        }
        return pluginInstalled(ctx) && firmwareReady(ctx)
    }
}
