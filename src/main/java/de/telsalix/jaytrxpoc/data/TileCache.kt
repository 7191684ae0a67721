/*
 * Serves 256-pixel map tiles to callers that poll. get answers only from the in-memory LRU cache.
 * On a miss it queues one background job per tile key, which tries the disk file first and then
 * the network, stores the bitmap and calls onReady. Tiles reach disk only after init has set the
 * directory.
 */
package de.telsalix.jaytrxpoc.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.net.HttpURLConnection
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * OSM-Tiles mit RAM- und Disk-Cache.
 * Eigener User-Agent, max. 4 Worker, Fehler-Backoff.
 */
object TileCache {
    const val TILE_PX = 256
    private const val URL = "https://tile.openstreetmap.org/%d/%d/%d.png"
    private const val UA = "SampleTrxApp/1.0 (+https://trx-app.example/about)"
    private const val MEM_BYTES = 12 * 1024 * 1024   // 12 MiB Tiles im RAM
    private const val RETRY_MS = 60_000L             // Backoff nach Fehlschlag
    @Volatile private var dir: File? = null
    /**
     * RGB_565 takes 2 bytes per pixel, so a 256×256 tile is 131072 bytes and the 12 MiB cache
     * holds about 96 tiles.
     */
    private val opts = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
    private val mem = object : LruCache<String, Bitmap>(MEM_BYTES) {
        // Returning bytes makes the LRU limit a byte budget rather than an entry count.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    private val loading: MutableSet<String> = Collections.synchronizedSet(HashSet())
    private val failedAt: MutableMap<String, Long> = Collections.synchronizedMap(HashMap())
    /**
     * Daemon threads at minimum priority do not keep the process alive, and the zero core size
     * lets idle workers end after 20 s.
     */
    private val pool = ThreadPoolExecutor(
        0, 4, 20, TimeUnit.SECONDS, LinkedBlockingQueue(),
        ThreadFactory { r -> Thread(r, "osm-tile").apply { isDaemon = true; priority = Thread.MIN_PRIORITY } },
    )

    fun init(cacheDir: File) { if (dir == null) dir = File(cacheDir, "osm").apply { mkdirs() } }

    private fun key(z: Int, x: Int, y: Int) = "$z/$x/$y"

    /** Tile aus dem RAM-Cache oder null; lädt Fehlendes (Disk/Netz) im Hintergrund nach und ruft dann onReady. */
    fun get(z: Int, x: Int, y: Int, onReady: () -> Unit): Bitmap? {
        val k = key(z, x, y)
        mem.get(k)?.let { return it }
        val fa = failedAt[k]
        // A tile that failed at t is skipped at t+30 s and retried from t+61 s.
        if (fa != null && System.currentTimeMillis() - fa < RETRY_MS) return null
        // add returns false while a job for this key is queued or running, so there is no
        // duplicate download.
        if (!loading.add(k)) return null
        pool.execute {
            try {
                val d = dir
                // The disk name uses underscores, e.g. zoom 3, x 4, y 5 becomes 3_4_5.png.
                val f = d?.let { File(it, "${z}_${x}_$y.png") }
                var bmp: Bitmap? = if (f != null && f.isFile) {
                    // An unreadable file yields null and falls through to the network.
                    try { BitmapFactory.decodeFile(f.absolutePath, opts) } catch (_: Exception) { null }
                } else null
                if (bmp == null) {
                    val u = java.net.URL(String.format(URL, z, x, y))
                    val conn = (u.openConnection() as HttpURLConnection).apply {
                        connectTimeout = 6000; readTimeout = 8000; setRequestProperty("User-Agent", UA)
                    }
                    val bytes = try { conn.inputStream.use { it.readBytes() } } finally { conn.disconnect() }
                    bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                    // Only bytes that decoded are written, and a failed write is ignored since the
                    // bitmap is kept in RAM.
                    if (bmp != null && f != null) try { f.writeBytes(bytes) } catch (_: Exception) { }
                }
                if (bmp != null) {
                    // onReady runs on the worker thread, not the caller's.
                    mem.put(k, bmp); failedAt.remove(k); onReady()
                } else failedAt[k] = System.currentTimeMillis()
            } catch (_: Exception) {
                failedAt[k] = System.currentTimeMillis()
            } finally { loading.remove(k) }
        }
        return null
    }

    /**
     * Returns 0 before init or when the directory cannot be listed.
     */
    fun diskBytes(): Long = dir?.listFiles()?.sumOf { it.length() } ?: 0L

    fun clear() {
        // Running jobs are not stopped and may still put tiles back.
        mem.evictAll(); failedAt.clear()
        dir?.listFiles()?.forEach { runCatching { it.delete() } }
    }
}
