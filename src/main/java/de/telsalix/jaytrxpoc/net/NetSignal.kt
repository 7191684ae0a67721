package de.telsalix.jaytrxpoc.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.SubscriptionManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager

import de.telsalix.jaytrxpoc.DebugLog

/**
 * Netzwerk-Signal:
 *  - Mobilfunk: Feldstaerke (0..4, PhoneStateListener/TelephonyCallback)
 *  - WLAN: Signalstufe 0..4
 * Einmal application-weit als Singleton starten.
 *
 * Dual-SIM / Daten-SIM: der TelephonyManager wird auf die Default-Data-Subscription
 * gebunden, die Feldstaerke kommt also von der Daten-SIM. Beim SIM-Umschalten
 * [recheckSim] aufrufen -> Listener wird neu gebunden.
 */
object NetSignal {

    @Volatile var cellLevel = -1   // 0..4 (Daten-SIM) / -1 unbekannt
        private set
    @Volatile var wifiLevel = -1   // 0..4 / -1 unbekannt
        private set
    /** subId, fuer die [tm] gebunden ist (-1 = keine Daten-SIM) -- Vergleichswert fuer recheckSim(). */
    @Volatile var cellSub = -1
        private set

    private val main = Handler(Looper.getMainLooper())
    private var tm: TelephonyManager? = null
    private var telCb: Any? = null                  // TelephonyCallback (API31+) bzw. PhoneStateListener
    private var netCb: ConnectivityManager.NetworkCallback? = null
    private var started = false
    // Diagnose (Einmal-LOG bei Aenderung): welche SIM + welche Per-Leitungsstaerken die
    // Feldstaerke speist.
    private var lastDetail = ""

    /** Startet die Listener (idempotent). ApplicationContext genuegt. Erfasst die
     *  Daten-Subscription; bei spaeterem Wechsel recheckSim() aufrufen. */
    fun start(ctx: Context) {
        if (started) return
        started = true
        val a = ctx.applicationContext!!
        startCell(a)
        startWifi(a)
    }

    /** SIM-Listener auf die Daten-Subscription binden, falls sie sich geaendert hat. */
    fun recheckSim(ctx: Context) {
        val sub = if (Build.VERSION.SDK_INT >= 24) SubscriptionManager.getDefaultDataSubscriptionId() else -1
        if (sub != cellSub) { stopCell(); startCell(ctx.applicationContext) }
    }

    /** Feldstaerke 0..4: Multi-SIM (API29+) = staerkste empfangene mobile Leitung der
     *  gebundenen SIM; sonst die Basiswert-API. -1 = kein Messwert. */
    private fun levelOf(s: SignalStrength?): Int {
        if (s == null) return -1
        if (Build.VERSION.SDK_INT >= 29) {
            val list = s.cellSignalStrengths
            if (list.isNotEmpty()) {
                val best = list.maxOf { it.level }
                // Diagnose, nur bei Aenderung: Per-Leitungsstaerken der gebundenen SIM.
                val detail = list.joinToString(" \u00b7 ") { it.toString() }
                if (detail != lastDetail) {
                    lastDetail = detail
                    DebugLog.log("Feldst\u00e4rke (Daten-SIM sub=" + cellSub + "): " + detail + " \u2192 " + best)
                }
                return best
            }
        }
        return s.level
    }

    @Suppress("DEPRECATION")
    private fun startCell(ctx: Context) {
        try {
            val base = (ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager) ?: return
            // An die Daten-SIM binden; -1 = keine/unbekannte Daten-SIM -> ungebundener Manager.
            val sub = if (Build.VERSION.SDK_INT >= 24)
                SubscriptionManager.getDefaultDataSubscriptionId() else -1
            val m = if (Build.VERSION.SDK_INT >= 24 && sub != SubscriptionManager.INVALID_SUBSCRIPTION_ID)
                base.createForSubscriptionId(sub) else base
            tm = m
            cellSub = sub
            // Initialen Wert sofort setzen (der Callback folgt erst bei Aenderung)
            if (Build.VERSION.SDK_INT >= 28) cellLevel = levelOf(m.signalStrength)
            if (Build.VERSION.SDK_INT >= 31) {
                val cb = object : TelephonyCallback(), TelephonyCallback.SignalStrengthsListener {
                    override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {
                        cellLevel = levelOf(signalStrength)
                    }
                }
                m.registerTelephonyCallback({ main.post(it) }, cb)
                telCb = cb
            } else {
                val ps = object : PhoneStateListener() {
                    override fun onSignalStrengthsChanged(signalStrength: SignalStrength?) {
                        cellLevel = levelOf(signalStrength)
                    }
                }
                m.listen(ps, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)
                telCb = ps
            }
        } catch (_: Exception) {}
    }

    @Suppress("DEPRECATION")
    private fun stopCell() {
        try {
            val m = tm ?: return
            val cb = telCb ?: return
            if (Build.VERSION.SDK_INT >= 31 && cb is TelephonyCallback) {
                m.unregisterTelephonyCallback(cb)
            } else if (cb is PhoneStateListener) {
                m.listen(cb, PhoneStateListener.LISTEN_NONE)
            }
        } catch (_: Exception) {}
        telCb = null
    }

    private fun startWifi(ctx: Context) {
        try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            val wm = ctx.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val req = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
            val cb: ConnectivityManager.NetworkCallback = if (Build.VERSION.SDK_INT >= 31)
                object : ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
                    override fun onLost(network: Network) {
                        wifiLevel = -1
                    }
                    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                        wifiFrom(caps, wm)
                    }
                }
            else
                object : ConnectivityManager.NetworkCallback() {
                    override fun onLost(network: Network) {
                        wifiLevel = -1
                    }
                    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                        wifiFrom(caps, wm)
                    }
                }
            cm.registerNetworkCallback(req, cb)
            netCb = cb
        } catch (_: Exception) {}
    }

    /** WLAN-Stufe 0..4: RSSI aus WifiInfo (API29+), sonst signalStrength der Capabilities,
     *  sonst WifiManager.getConnectionInfo(). */
    @Suppress("DEPRECATION")
    private fun wifiFrom(caps: NetworkCapabilities, wm: WifiManager?) {
        try {
            val rssi: Int? = when {
                Build.VERSION.SDK_INT >= 29 -> (caps.transportInfo as? WifiInfo)?.rssi
                else -> null
            } ?: caps.signalStrength.takeIf { it != NetworkCapabilities.SIGNAL_STRENGTH_UNSPECIFIED }
                ?: wm?.connectionInfo?.rssi
            if (rssi == null) return
            // Anzeige 0..4.
            val lvl = if (Build.VERSION.SDK_INT >= 30 && wm != null) {
                // lokale Skala (API30..): 0..4 ueber die Max-Stufe normalisiert (4 = max).
                val maxL = wm.maxSignalLevel.coerceAtLeast(1)
                (wm.calculateSignalLevel(rssi) * 4 + maxL / 2) / maxL
            } else {
                WifiManager.calculateSignalLevel(rssi, 5)
            }
            wifiLevel = lvl.coerceIn(0, 4)
        } catch (_: Exception) {}
    }
}
