/*
 * Builds a trust store for devices below SDK 24 from the system CAs plus two bundled roots, and
 * installs it process-wide as the default HttpsURLConnection socket factory. install runs at most
 * once per process and fills factory. socketFactory then hands that factory to other callers, or
 * null if nothing was built.
 */
package de.telsalix.jaytrxpoc.net

import android.content.Context
import android.os.Build
import de.telsalix.jaytrxpoc.DebugLog
import de.telsalix.jaytrxpoc.R
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

// Rüstet unter SDK 24 die Wurzeln ISRG Root X1 und GlobalSign R6 nach
// (zusätzlich zu den System-CAs) und setzt das Ergebnis per
// HttpsURLConnection.setDefaultSSLSocketFactory für jede spätere
// HttpsURLConnection im Prozess.
object TlsCompat {
    @Volatile private var factory: SSLSocketFactory? = null
    private var done = false

    @Synchronized
    fun install(ctx: Context) {
        // done is set before the SDK check and the try, so a failed or skipped attempt is never
        // retried.
        if (done) return; done = true
        // On SDK 24 and above it returns here, so factory stays null.
        if (Build.VERSION.SDK_INT >= 24) return
        try {
            // Vorhandene System-CAs übernehmen, dann die beiden Wurzeln ergänzen.
            val ks = KeyStore.getInstance(KeyStore.getDefaultType())
            ks.load(null, null)
            var n = 0
            try {
                // If reading the system store fails, the store holds only the two bundled roots,
                // but installation continues.
                val sys = KeyStore.getInstance("AndroidCAStore")
                sys.load(null)
                for (a in sys.aliases()) {
                    val c = sys.getCertificate(a) ?: continue
                    ks.setCertificateEntry(a, c); n++
                }
            } catch (e: Exception) {
                DebugLog.log("TLS: System-Zertifikate nicht lesbar (${e.message})")
            }
            val cf = CertificateFactory.getInstance("X.509")
            ctx.resources.openRawResource(R.raw.isrgrootx1).use {
                ks.setCertificateEntry("isrgrootx1", cf.generateCertificate(it)) }
            ctx.resources.openRawResource(R.raw.globalsignr6).use {
                ks.setCertificateEntry("globalsignr6", cf.generateCertificate(it)) }
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(ks)
            val sc = SSLContext.getInstance("TLS")
            sc.init(null, tmf.trustManagers, null)
            // Kept so that sockets opened outside HttpsURLConnection can use the same trust store.
            factory = sc.socketFactory
            // Anschalten: ALLE späteren HttpsURLConnection-Aufrufe im
            // Prozess vertrauen ab jetzt dem genutzten Bündel.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.socketFactory)
            DebugLog.log("TLS: ISRG Root X1 + GlobalSign R6 nachgerüstet " +
                "(Android ${Build.VERSION.SDK_INT}, $n System-CAs)")
        } catch (e: Exception) {
            DebugLog.log("TLS: Nachrüsten fehlgeschlagen (${e.message})")
        }
    }

    /**
     * Returns null before install, on SDK 24 and above, or after a failed install.
     */
    fun socketFactory(): SSLSocketFactory? = factory
}
