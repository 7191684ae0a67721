// Stand-in for the app's fixed https servers: the FM network's dashboard (TG names, first names, repeaters,
// live callers, SSTV pictures), radioid.net (id look-up, user.csv), the OSM place search and tile server,
// the update server, the developer's debug-log receiver and the Pi-Star host list. One HttpsServer on 127.0.0.1 (port 443, as in the app's URLs),
// told apart by the Host header; the names reach it through stubs/hosts (-Djdk.net.hosts.file) and its
// certificate (stubs/standin-https.p12) is trusted through stubs/standin-trust.p12. Every answer is made
// per request from the small files in stubs/data/.
package de.telsalix.jaytrxpoc.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object HttpsStandin {
    private val dir = File("stubs/data")
    private var server: HttpsServer? = null

    /** Debug logs posted to the receiver (radio-app.example/trx/debuglog), newest last. */
    val debugLogs = java.util.concurrent.CopyOnWriteArrayList<String>()

    /** Rows of user.csv: the listed users, then generated ones up to this count (a real list has far more). */
    @Volatile var userRows = 1200

    /** Starts once per JVM; later calls keep the running server. */
    @Synchronized fun start(port: Int = 443) {
        if (server != null) return
        val ks = KeyStore.getInstance("PKCS12").apply { File("stubs/standin-https.p12").inputStream().use { load(it, PASS) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 50).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
            start()
        }
    }

    private val PASS = "standin".toCharArray()

    private fun answer(ex: HttpExchange) {
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
        val path = ex.requestURI.path
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val r: Pair<String, ByteArray>? = when (host + path) {
            "dashboard.fm-funknetz.de/tgdb.php" ->
                json(rows("tgdb.txt").joinToString(",", "{", "}") { "${str(it[0])}:${str(it[1])}" })
            "fm-funknetz.de/Download/tgdb_list.txt" ->
                text(rows("tgdb.txt").joinToString(",\n", "<?php \$tgdb = array(\n", "\n);") { "'${it[0]}' => '${it[1]}'" })
            "dashboard.fm-funknetz.de/repeater.json" -> json("{\"updated\":${str(stamp("repeaters.txt"))},\"repeaters\":" +
                rows("repeaters.txt").joinToString(",", "[", "]") {
                    "{\"call\":${str(it[0])},\"lat\":${it[1]},\"lon\":${it[2]},\"rx\":${it[3]},\"tx\":${it[4]},\"tg\":${it[5]},\"name\":${str(it[6])}}"
                } + "}")
            "dashboard.fm-funknetz.de/data/name.txt" -> text(File(dir, "names.txt").readText())
            "dashboard.fm-funknetz.de/data/live.json" ->
                json(rows("live.txt").joinToString(",", "[", "]") { "{\"tg\":${str(it[0])},\"call\":${str(it[1])}}" })
            "dashboard.fm-funknetz.de/listen/sstv" -> sstvList(q["n"]?.toIntOrNull() ?: 12)
            "radioid.net/api/dmr/user/", "radioid.net/api/nxdn/user/" -> {
                val u = users().firstOrNull { it[0] == q["id"] }
                json("{\"count\":${if (u == null) 0 else 1},\"results\":[" + (u?.let {
                    "{\"id\":${it[0]},\"callsign\":${str(it[1])},\"fname\":${str(it[2])},\"surname\":${str(it[3])}," +
                        "\"city\":${str(it[4])},\"state\":${str(it[5])},\"country\":${str(it[6])}}"
                } ?: "") + "]}")
            }
            "radioid.net/static/user.csv" -> text(userCsv())
            "nominatim.openstreetmap.org/search" -> {
                val (city, country) = (q["q"] ?: "").split(",").map { it.trim() } + listOf("", "")
                val p = rows("places.txt", ";").firstOrNull { it[0].equals(city, true) && it[1].equals(country, true) }
                json(if (p == null) "[]" else "[{\"lat\":${str(p[2])},\"lon\":${str(p[3])},\"display_name\":${str(p[0] + ", " + p[1])}}]")
            }
            "updates.example/jaytrx/version.json" -> json(File(dir, "version.json").readText())
            "radio-app.example/trx/debuglog" -> if (ex.requestMethod != "POST") null else {
                debugLogs += ex.requestBody.readBytes().toString(Charsets.UTF_8); text("ok")
            }
            "www.pistar.uk/downloads/DMR_Hosts.txt" -> text(File(dir, "DMR_Hosts.txt").readText())
            else -> when {
                host == "tile.openstreetmap.org" -> Regex("/(\\d+)/(\\d+)/(\\d+)\\.png").matchEntire(path)?.let {
                    val (z, x, y) = it.destructured.toList().map(String::toInt)
                    if (x < (1 shl z) && y < (1 shl z)) tile(z, x, y) else null
                }
                host == "dashboard.fm-funknetz.de" && path.startsWith("/listen/sstv/bild/") -> sstvPicture(path)
                else -> null
            }
        }
        if (r == null) { ex.sendResponseHeaders(404, -1); return }
        ex.responseHeaders.add("Content-Type", r.first)
        ex.sendResponseHeaders(200, r.second.size.toLong())
        ex.responseBody.write(r.second)
    }

    private fun json(s: String) = "application/json" to s.toByteArray()
    private fun text(s: String) = "text/plain; charset=utf-8" to s.toByteArray()
    private fun str(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    private fun stamp(f: String) = java.time.Instant.ofEpochMilli(File(dir, f).lastModified()).toString()

    /** Data lines of a file in stubs/data/, split into fields (tab-separated unless told otherwise); '#' lines are comments. */
    private fun rows(f: String, sep: String = "\t") =
        File(dir, f).readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split(sep) }

    /** users.csv as fields (quoted fields may hold commas). */
    private fun users() = File(dir, "users.csv").readLines().drop(1).filter { it.isNotBlank() }.map { line ->
        Regex("\"((?:[^\"]|\"\")*)\"|([^,]*)").findAll(line).filter { it.range.first == 0 || line[it.range.first - 1] == ',' }
            .map { m -> m.groups[1]?.value?.replace("\"\"", "\"") ?: m.value }.toList()
    }

    private fun userCsv(): String {
        val lines = File(dir, "users.csv").readLines().filter { it.isNotBlank() }.toMutableList()
        var id = 9_000_000
        while (lines.size - 1 < userRows) { lines.add("$id,XX${id % 100000},Test,Nutzer,,,"); id++ }
        return lines.take(userRows + 1).joinToString("\n", postfix = "\n")
    }

    /** The last n pictures, newest first, with ts_start from each picture's age in the data file. */
    private fun sstvList(n: Int): Pair<String, ByteArray> {
        val now = System.currentTimeMillis() / 1000
        return json(rows("sstv.txt", "|").takeLast(n).reversed().joinToString(",", "{\"bilder\":[", "]}") {
            val base = "https://dashboard.fm-funknetz.de/listen/sstv/bild/${it[0]}"
            "{\"id\":${str(it[0])},\"status\":${str(it[7])},\"ts_start\":${now - it[1].toLong()},\"call\":${str(it[2])}," +
                "\"modus\":${str(it[3])},\"url_bild\":${str("$base.png")},\"url_vorschau\":${str("$base-klein.png")}," +
                "\"breite\":${it[4]},\"hoehe\":${it[5]},\"tg\":${it[6]}}"
        })
    }

    /** A picture of the listed size (the preview at half size), shaded from its id. */
    private fun sstvPicture(path: String): Pair<String, ByteArray>? {
        val name = path.substringAfterLast('/').removeSuffix(".png")
        val row = rows("sstv.txt", "|").firstOrNull { it[0] == name.removeSuffix("-klein") } ?: return null
        val div = if (name.endsWith("-klein")) 2 else 1
        return png(row[4].toInt() / div, row[5].toInt() / div, Color(row[0].hashCode() or 0x404040))
    }

    /** A map tile of z/x/y: its colour follows the tile's position, with a grid line on its edges. */
    private fun tile(z: Int, x: Int, y: Int): Pair<String, ByteArray> {
        val n = 1 shl z
        return png(256, 256, Color(40 + 200 * x / n, 40 + 200 * y / n, 40 + 10 * z))
    }

    private fun png(w: Int, h: Int, c: Color): Pair<String, ByteArray> {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = c; fillRect(0, 0, w, h); color = Color.GRAY; drawRect(0, 0, w - 1, h - 1); dispose() }
        return "image/png" to ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}

/** README start: serves on 443 (needs root) until stopped. Run the app's JVM with the hosts file and trust store. */
fun main() {
    HttpsStandin.start()
    println("https stand-in on 127.0.0.1:443")
}
