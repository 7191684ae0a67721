/*
 * Manages several BLE push-to-talk buttons at once and merges their states into one
 * pressed/released signal. scan() collects named nearby devices for 8 s. connect() creates one
 * Link per MAC. Each Link connects GATT, discovers services, enables notifications one descriptor
 * write at a time, and decodes notifications into a pressed flag. Each Link's setDown feeds
 * recomputeDown, which posts onPtt only when the combined state flips. Listener callbacks always
 * run on the main looper, and the links map is guarded by synchronizing on itself. init must run
 * first: without an adapter, doConnect returns at once and scan reports no Bluetooth.
 */
package de.telsalix.jaytrxpoc.hw

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import de.telsalix.jaytrxpoc.DebugLog
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.UUID
import kotlin.collections.ArrayDeque

/**
 * BLE-PTT-Taster, mehrere gleichzeitig gekoppelt. Ein Tastendruck wird erkannt über
 * ein ausdrückliches "ELET"-Paket, die Charakteristik 0000ffe1 oder – ohne diese –
 * über eine Änderung gegenüber dem zuerst gemeldeten Wert (Baseline).
 */
object BlePtt {

    private var adapter: BluetoothAdapter? = null
    private var appCtx: Context? = null
    private var scanCb: ScanCallback? = null
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it turns notifications on.
     */
    private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    /**
     * Scan timeout, connect delays, watchdogs and listener callbacks are all posted to this
     * main-looper handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Mehrere Taster GLEICHZEITIG: EINE Verbindung je Taster (MAC -> Link). */
    private val links = LinkedHashMap<String, Link>()

    /**
     * Receives every status text, always on the main thread, via status().
     */
    @Volatile
    var onStatus: ((String) -> Unit)? = null

    /** Eine GEMEINSAME Taste: an, sobald IRGENDEIN Taster gedrückt ist. */
    @Volatile
    var onPtt: ((Boolean) -> Unit)? = null
    /**
     * Last combined state sent to onPtt, so recomputeDown reports changes only.
     */
    @Volatile
    private var anyDown = false

    /**
     * Diagnose: die letzten 12 Nachrichten, die eine ANGEMELDETE (notifizierende)
     * Charakteristik geschickt hat.
     */
    private val notifyMon = ArrayDeque<String>()
    /**
     * Shared across all links and updated by monitor for any notification.
     */
    @Volatile
    var lastNotifyAt = 0L
        private set

    /**
     * True as soon as any link reports a GATT connection, even before its services are ready.
     */
    val connected: Boolean get() = synchronized(links) { links.values.any { it.connected } }

    /** Letzte Statusmeldung. */
    @Volatile
    var lastStatus: String = "nicht verbunden"
        private set

    /**
     * Returns a copy taken under the lock, so the caller can iterate while GATT callbacks keep
     * appending.
     */
    fun recentNotifies(): List<String> = synchronized(notifyMon) { notifyMon.toList() }

    /**
     * Keeps only the application context; adapter stays null when no BluetoothManager is
     * available.
     */
    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager)?.adapter
    }

    /**
     * lastStatus and the log are updated on the calling thread; only the listener call is posted
     * to main.
     */
    private fun status(s: String) {
        lastStatus = s
        DebugLog.log("BLE $s")
        main.post { onStatus?.invoke(s) }
    }

    /**
     * Warum BLE gerade nicht will, oder null wenn alles da ist.
     * Vor Android 12 findet Android ohne Standortdienste keine BLE-Geräte.
     */
    fun blocker(ctx: Context): String? {
        // Checks run in order and the first failing one wins. For example, on API 30 with
        // Bluetooth on and both GPS and network location off, the location message is returned.
        val ad = adapter ?: return "Gerät hat kein Bluetooth"
        if (!ad.isEnabled) return "Bluetooth ist AUS — bitte einschalten"
        if (Build.VERSION.SDK_INT >= 31 &&
            ctx.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) return "Recht „Geräte in der Nähe\" fehlt"
        if (Build.VERSION.SDK_INT >= 31 &&
            ctx.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) return "Recht „Geräte in der Nähe\" fehlt (Verbinden)"
        if (Build.VERSION.SDK_INT < 31) {
            val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? android.location.LocationManager
            try {
                val locOn = lm?.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) == true ||
                    lm?.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER) == true
                if (!locOn) {
                    return "Standortdienste sind AUS — ohne sie findet Android keine BLE-Geräte"
                }
            } catch (_: Exception) {
            }
        }
        return null
    }

    /** Zustand über alle Taster in einer Zeile. */
    fun stateLine(ctx: Context): String {
        // A blocker overrides any link state.
        blocker(ctx)?.let { return it }
        val all = synchronized(links) { links.values.toList() }
        if (all.isEmpty()) return "kein Taster gekoppelt"
        val online = all.count { it.ready }
        // With one link the detailed stateOf text is shown; with three links of which two are
        // ready the result is "2 von 3 verbunden".
        return if (all.size == 1) stateOf(all[0].mac) else "$online von ${all.size} verbunden"
    }

    /** Ausführlicher Zustand EINES Tasters. */
    fun stateOf(mac: String): String {
        val l = synchronized(links) { links[mac] } ?: return "nicht gekoppelt"
        if (!l.ready) return l.lastStatus
        // Age in whole seconds, and -1 when nothing has arrived yet; a notification 4500 ms ago
        // gives 4s.
        val age = if (l.lastNotifyAt > 0) (System.currentTimeMillis() - l.lastNotifyAt) / 1000 else -1
        return if (age >= 0) "verbunden · letztes Signal vor ${age}s" else "verbunden · noch kein Signal"
    }

    /** Geräte in der Nähe, die noch nicht gekoppelt sind. Liefert (Name, MAC)-Paare. */
    fun scan(onDone: (List<Pair<String, String>>) -> Unit) {
        // Blockers are checked only after init; without a context the adapter check below still
        // stops the scan.
        appCtx?.let { ctx ->
            blocker(ctx)?.let {
                status(it)
                onDone(emptyList())
                return
            }
        }
        val ad = adapter ?: run {
            status("Gerät hat kein Bluetooth")
            onDone(emptyList())
            return
        }
        val s = ad.bluetoothLeScanner ?: run {
            status("Bluetooth ist AUS")
            onDone(emptyList())
            return
        }
        // Keyed by address and keeping the first name seen; it is filled by the scan callback and
        // read in the delayed runnable.
        val found = LinkedHashMap<String, String>()
        // Stops any earlier scan so scanCb always refers to the active callback.
        stopScan()
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val dev = result.device
                val name = dev?.name ?: result.scanRecord?.deviceName ?: ""
                // Devices without a name from the device or the scan record are never offered.
                if (name.isBlank()) return
                if (!found.containsKey(dev.address)) found[dev.address] = name
            }
        }
        scanCb = cb
        try {
            s.startScan(cb)
        } catch (e: Exception) {
            status("Scan-Fehler: ${e.message}"); onDone(emptyList()); return
        }
        status("Scan läuft…")
        // After 8000 ms the scan stops, MACs that already have a Link are dropped, and the result
        // is delivered as (name, mac) pairs.
        main.postDelayed({
            if (scanCb === cb) stopScan()
            val have = synchronized(links) { links.keys.toSet() }
            val list = found.filterKeys { it !in have }.map { it.value to it.key }
            status("Scan fertig (${list.size})")
            onDone(list)
        }, 8000)
    }

    /**
     * Does nothing if no scan is registered; errors from stopScan are ignored.
     */
    fun stopScan() {
        val cb = scanCb ?: return
        try {
            adapter?.bluetoothLeScanner?.stopScan(cb)
        } catch (_: Exception) {
        }
        scanCb = null
    }

    /** Diesen Taster DAUERHAFT koppeln (bleibt verbunden, mehrere möglich). */
    fun connect(mac: String) {
        // Any existing Link for this MAC is removed from the map and closed before the new one is
        // stored.
        synchronized(links) { links.remove(mac) }?.let { it.wanted = false; it.close() }
        // A new Link starts at attempt 0, so the first connectGatt is direct, not autoConnect.
        val l = Link(mac)
        synchronized(links) { links[mac] = l }
        // Kurz verzögert verbinden.
        main.postDelayed({ l.doConnect() }, 300)
    }

    /**
     * wanted is cleared before close so that pending reconnect and watchdog runnables skip this
     * link; recomputeDown then releases a key it held.
     */
    fun remove(mac: String) {
        val l = synchronized(links) { links.remove(mac) } ?: return
        l.wanted = false
        l.close()
        recomputeDown()
    }

    /**
     * With forget=false the links stay in the map and keep wanted; with true they are marked
     * unwanted and dropped.
     */
    fun disconnect(forget: Boolean) {
        val all = synchronized(links) { links.values.toList() }
        all.forEach {
            if (forget) it.wanted = false
            it.close()
        }
        if (forget) synchronized(links) { links.clear() }
        recomputeDown()
    }

    /** Alle übergebenen (nicht leeren) MACs verbinden. */
    fun autoConnect(macs: List<String>) {
        // Blank entries are skipped; each MAC goes through connect, replacing any existing link.
        macs.filter { it.isNotBlank() }.forEach { connect(it) }
    }

    /**
     * Combined state is an OR over all links. If A and B are pressed, onPtt(true) fires once;
     * releasing A fires nothing; releasing B fires onPtt(false).
     */
    private fun recomputeDown() {
        synchronized(links) {
            val down = links.values.any { it.pressed }
            if (down != anyDown) {
                anyDown = down
                main.post { onPtt?.invoke(down) }
            }
        }
    }

    /**
     * The short UUID is the part before the first '-', last 4 chars, so "0000ffe1-…" becomes
     * "ffe1". The ring keeps 12 entries and drops the oldest.
     */
    private fun monitor(mac: String, uuid: String, hex: String) {
        lastNotifyAt = System.currentTimeMillis()
        val short = uuid.substringBefore('-').takeLast(4)
        synchronized(notifyMon) {
            notifyMon.addLast("${mac.takeLast(5)} $short  ${if (hex.isBlank()) "—" else hex}")
            while (notifyMon.size > 12) notifyMon.removeFirst()
        }
    }

    /** Eine gekoppelte Verbindung. */
    private class Link(val mac: String) {
        /**
         * Current GATT; the watchdog and callbacks compare by identity to ignore stale
         * connections.
         */
        var gatt: BluetoothGatt? = null
        @Volatile
        var connected = false

        /**
         * Set only when discovery returns at least one service; the watchdog retries while it is
         * false.
         */
        @Volatile
        var servicesReady = false

        var pttCharUuid: String? = null
        @Volatile
        var pressed = false
        @Volatile
        var lastNotifyAt = 0L
        /**
         * Characteristics still waiting for notification enable; each CCCD write waits for
         * onDescriptorWrite before the next.
         */
        val toEnable = ArrayDeque<BluetoothGattCharacteristic>()
        /**
         * Per characteristic UUID, the hex value treated as "released" in the baseline fallback.
         */
        val baseline = HashMap<String, String>()
        /**
         * UUIDs whose current value differs from their baseline; the link is pressed while this is
         * non-empty.
         */
        val downChars = HashSet<String>()
        /**
         * Until this time, notifications only reset the baseline instead of counting as presses.
         */
        @Volatile
        var settleUntil = 0L

        /** false = nicht mehr neu verbinden (entfernt oder vergessen). */
        @Volatile
        var wanted = true

        @Volatile
        var lastStatus = "verbinde …"
        /**
         * Counts watchdog timeouts; it drives the autoConnect alternation and the backoff, and
         * close never resets it.
         */
        @Volatile
        var attempt = 0

        val ready: Boolean get() = connected && servicesReady

        fun st(s: String) {
            lastStatus = s
            BlePtt.status("${mac.takeLast(5)}: $s")
        }

        /**
         * Does nothing once the adapter is missing or the link is unwanted; otherwise each call
         * starts a fresh GATT and a new 5 s watchdog.
         */
        fun doConnect() {
            val ad = BlePtt.adapter ?: return
            if (!wanted) return
            val dev = try {
                ad.getRemoteDevice(mac)
            } catch (_: Exception) {
                st("MAC ungültig"); return
            }
            servicesReady = false
            // Jeder zweite Versuch mit autoConnect.
            val auto = attempt % 2 == 1
            // Status is shown only for attempts 0–3 and every tenth one, to limit messages.
            if (attempt <= 3 || attempt % 10 == 0) st("Verbinde (Versuch $attempt, auto=$auto) …")
            val g = try {
                dev.connectGatt(appCtx, auto, callback, BluetoothDevice.TRANSPORT_LE)
            } catch (e: Exception) {
                // On failure gatt becomes null, and watched is null too, so the watchdog still
                // fires and schedules a retry.
                null.also { st("connectGatt: ${e.message}") }
            }
            gatt = g
            // Watchdog: sind nach 5s keine Dienste da, schließen und mit wachsender
            // Pause (bis 2 Minuten) neu versuchen.
            val watched = g
            main.postDelayed({
                // The identity check means a later doConnect or close invalidates this watchdog.
                if (wanted && !servicesReady && gatt === watched) {
                    attempt++
                    close()
                    // The delay is 600 ms doubled per attempt: attempt 1 gives 600, 2 gives 1200,
                    // 3 gives 2400. From attempt 9 on, 600 shl 8 = 153600 is capped to 120000. The
                    // message divides by 1000, so 600 ms shows as 0s.
                    val delay = (600L shl (attempt - 1).coerceIn(0, 8)).coerceAtMost(120_000)
                    if (attempt <= 3 || attempt % 10 == 0) st("Timeout, neuer Versuch in ${delay / 1000}s (Versuch $attempt)")
                    main.postDelayed({ doConnect() }, delay)
                }
            }, 5000)
        }

        /**
         * Clears all per-connection state but leaves attempt and wanted untouched; a held key is
         * released through recomputeDown.
         */
        fun close() {
            try {
                gatt?.disconnect()
            } catch (_: Exception) {
            }
            try {
                gatt?.close()
            } catch (_: Exception) {
            }
            gatt = null
            pttCharUuid = null
            servicesReady = false
            connected = false
            baseline.clear()
            downChars.clear()
            if (pressed) {
                pressed = false
                recomputeDown()
            }
        }

        fun enableNext(g: BluetoothGatt) {
            // An empty queue means all notifications are on: the baseline restarts and the next
            // 1.5 s only record resting values.
            val next = toEnable.removeFirstOrNull()
            if (next == null) {
                baseline.clear(); downChars.clear(); settleUntil =
                System.currentTimeMillis() + 1500; st("PTT-Taster bereit")
                return
            }
            try {
                g.setCharacteristicNotification(next, true)
                val d = next.getDescriptor(CCCD)
                if (d != null) {
                    @Suppress("DEPRECATION")
                    run {
                        d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE; g.writeDescriptor(d)
                    }
                } else enableNext(g)
            } catch (_: Exception) {
                enableNext(g)
            }
        }

        fun handleNotify(uuid: String, data: ByteArray?) {
            // Bytes become space-separated two-digit upper-case hex, so 0x01,0xA0 gives "01 A0";
            // null data gives an empty string.
            val hex = data?.joinToString(" ") { "%02X".format(it) } ?: ""
            // JEDES Signal protokollieren.
            lastNotifyAt = System.currentTimeMillis()
            DebugLog.log("BLE-NOTIFY ${mac.takeLast(5)} $uuid [$hex]")
            monitor(mac, uuid, hex)
            // Ausdrückliches Paket "ELET" + '1' (gedrückt) bzw. anderes Zeichen (losgelassen).
            if (data != null && data.size >= 5 && data[0].toInt() == 0x45 && data[1].toInt() == 0x4C
                && data[2].toInt() == 0x45 && data[3].toInt() == 0x54
            ) {
                setDown(data[4].toInt() == 0x31)
                return
            }
            // Bekannte PTT-Charakteristik: gedrückt, solange irgendein Byte ungleich 0 ist.
            val ptt = pttCharUuid
            // Once an ffe1 characteristic is known, other characteristics are ignored; "00 00"
            // means released and "00 01" means pressed.
            if (ptt != null) {
                if (!uuid.equals(ptt, ignoreCase = true)) return
                val down = data != null && data.any { it.toInt() != 0 }
                setDown(down); return
            }
            // Sonst: Abweichung vom ersten Wert nach der Einschwingzeit gilt als gedrückt.
            val base = baseline[uuid]
            // Example: the first notification "00" becomes the baseline, a later "01" adds the
            // UUID to downChars (pressed), and "00" again removes it.
            if (base != null && System.currentTimeMillis() >= settleUntil) {
                if (hex != base) downChars.add(uuid) else downChars.remove(uuid)
                setDown(downChars.isNotEmpty()); return
            }
            // The first value per UUID, or any value inside the settle window, becomes the
            // baseline and clears that UUID's pressed state.
            baseline[uuid] = hex
            downChars.remove(uuid)
            setDown(downChars.isNotEmpty())
        }

        /**
         * Only a real change of this link's state triggers the global recompute.
         */
        fun setDown(d: Boolean) {
            if (d == pressed) return
            pressed = d
            BlePtt.recomputeDown()
        }

        val callback: BluetoothGattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, statusCode: Int, newState: Int) {
                DebugLog.log("BLE ${mac.takeLast(5)} stateChange status=$statusCode newState=$newState same=${g === gatt}")
                // Callbacks from an older GATT object are closed and otherwise ignored.
                if (g !== gatt) {
                    try {
                        g.close()
                    } catch (_: Exception) {
                    }; return
                }
                if (newState == android.bluetooth.BluetoothProfile.STATE_CONNECTED) {
                    connected = true; st("verbunden (status=$statusCode), suche Dienste…")
                    // Discovery runs 500 ms later and reads gatt at that time, so a link closed
                    // meanwhile is skipped.
                    main.postDelayed({ try { gatt?.discoverServices() } catch (_: Exception) {} }, 500)
                } else if (newState == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) {
                    connected = false
                    // Status 133 gets its own hint text; any other disconnect shows the raw code.
                    st(if (statusCode == 133) "getrennt (133 — Taster noch mit anderem Gerät verbunden?)" else "getrennt (status=$statusCode)")
                    close()
                    if (wanted) {
                        // Reconnects after 2.5 s only if the link is still wanted and no newer
                        // GATT exists; attempt is not increased here.
                        main.postDelayed({ if (wanted && gatt == null) doConnect() }, 2500)
                    }
                }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, statusCode: Int) {
                DebugLog.log("BLE ${mac.takeLast(5)} servicesDiscovered status=$statusCode count=${g.services.size}")
                // With no services, servicesReady stays false and the watchdog will retry.
                if (g.services.isNotEmpty()) servicesReady = true
                toEnable.clear(); pttCharUuid = null
                g.services.forEach { svc ->
                    svc.characteristics.forEach { c ->
                        val props = c.properties
                        val notify = props and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 ||
                            props and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
                        DebugLog.log("BLE char ${c.uuid} props=$props notify=$notify")
                        if (notify) {
                            toEnable.add(c)
                            // If several notifying characteristics start with ffe1, the last one
                            // found wins.
                            if (c.uuid.toString().lowercase().startsWith("0000ffe1")) pttCharUuid = c.uuid.toString()
                        }
                    }
                }
                st("Dienste gefunden, aktiviere ${toEnable.size} Notify(s)"); enableNext(g)
            }

            // Moves on to the next queued characteristic whatever the write status was.
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, statusCode: Int) {
                enableNext(g)
            }

            @Deprecated("Deprecated in Java")
            override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
                // The value is read from the characteristic object handed to this callback.
                handleNotify(ch.uuid.toString(), ch.value)
            }
        }
    }
}
