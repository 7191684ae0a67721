/*
 * Keeps one Bluetooth LE link to the dial alive and exchanges newline-terminated JSON objects with
 * it. Enabling starts a repeating scan filtered on the service UUID. The first hit stops scanning
 * and opens a GATT connection, whose callbacks all hop onto the main looper and step through MTU
 * request, service discovery and notification setup until onReady marks the link ready and sends
 * menu, values and home page from the Host. Outgoing objects are cut into MTU-sized chunks that
 * pump writes one at a time, and incoming lines are dispatched to the Host, after which values are
 * pushed back.
 */
package de.telsalix.jaytrxpoc.hw

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

import de.telsalix.jaytrxpoc.DebugLog

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * BLE-Partner für den **TRX-Dial** (Drehregler mit Taste und Anzeige).
 *
 * Wie beim SvxCube: Scan nach dem Dienst, GATT-Client, zeilenweise JSON (RX schreiben wir, TX
 * benachrichtigt der Dial). Wir schicken `menu`, `val` und `home` vom [Host]; der Dial meldet
 * `turn` (d = Rasten), `click` und `set` (id, v) und mit `hello` den Wunsch nach allem neu.
 *
 * [attach] gibt die laufende Instanz zurück (oder legt sie an) und setzt den Host neu.
 */
class DialLink private constructor(ctx: Context, host: Host) {

    /**
     * Callbacks the dial needs from the app. The three JSON getters supply what sendAll and push
     * transmit, and the on* methods receive decoded dial input on the main looper; each input is
     * followed by push(), so the dial sees the result.
     */
    interface Host {
        fun menuJson(): JSONObject
        fun valJson(): JSONObject
        fun homeJson(): JSONObject
        fun onTurn(d: Int)
        fun onClick()
        fun onSet(id: String, v: Int)
    }

    /**
     * Volatile so that a host replaced by attach is seen by the main-looper code at its next read;
     * every message reads the host afresh.
     */
    @Volatile var host: Host = host
    private val app: Context = ctx.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null when the system has no Bluetooth service; startScan then only sets the status to
     * "Bluetooth aus".
     */
    private val adapter: BluetoothAdapter? =
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * Set by setEnabled; scanLoop and onScanResult check it, so a loop run or scan result arriving
     * after switching off does nothing.
     */
    @Volatile private var enabled = false
    /**
     * Non-null from the moment connectGatt returns until close(); scanLoop and onScanResult treat
     * it as "connecting or connected", so no second connection is attempted meanwhile.
     */
    private var gatt: BluetoothGatt? = null
    private var rxChar: BluetoothGattCharacteristic? = null
    /**
     * Stops startScan from starting a second scan and stopScan from stopping one that is not
     * running; cleared by stopScan and onScanFailed.
     */
    private var scanning = false
    /**
     * True only between onReady and close(); sendObj drops objects and pump holds the queue while
     * it is false.
     */
    @Volatile var ready = false
        private set
    /**
     * Bytes per write chunk: 20 until onMtuChanged sets the negotiated MTU minus 3, kept within
     * 20..244.
     */
    private var mtuPayload = 20
    /**
     * Pending write chunks in send order; every access is under synchronized(queue).
     */
    private val queue = ArrayDeque<ByteArray>()
    /**
     * True while one characteristic write awaits onCharacteristicWrite; pump starts no second
     * write meanwhile.
     */
    private var writing = false
    /**
     * Incoming text carried between notifications for takeLines; emptied only by close().
     */
    private val inbuf = StringBuilder()

    /** Verbindungszustand als Text für die UI. */
    var status: String = "aus"
        private set

    // ================= Menü-Bausteine für den Host ===========================
    fun item(id: String, label: String, type: String, icon: String): JSONObject =
        JSONObject().put("id", id).put("label", label).put("type", type).put("icon", icon)

    /** Listeneinträge: Wert, Kurztext, Name. */
    fun opts(tgs: List<Triple<Int, String, String>>): JSONArray =
        JSONArray().apply { tgs.forEach { put(JSONObject().put("v", it.first).put("label", it.second).put("name", it.third)) } }

    /** Werte und Startseite neu senden (nach Änderungen in der App). */
    fun push() = main.post { if (ready) { sendObj(host.valJson()); sendObj(host.homeJson()) } }

    // ================= Ein/Aus =============================================
    fun setEnabled(on: Boolean): Boolean = main.post {
        // Repeating the current value does nothing, so scanLoop is never started twice.
        if (on == enabled) return@post
        enabled = on
        // Running scanLoop directly scans at once and schedules the repeats; switching off removes
        // the pending loop before stopping the scan and closing, so no new scan can follow.
        if (on) { status = "sucht …"; scanLoop.run() }
        else { main.removeCallbacks(scanLoop); stopScan(); close(); status = "aus" }
        DebugLog.log("TRX-Dial: ${if (on) "an" else "aus"}")
    }

    /**
     * Runs on the main looper every SCAN_EVERY_MS while enabled and scans only when no GATT
     * exists; each scan ends after SCAN_FOR_MS, so with 4 000 and 8 000 ms it listens 4 s out of
     * every 8 s. After a disconnect close() clears gatt, and the next round scans again.
     */
    private val scanLoop: Runnable = object : Runnable {
        override fun run() {
            if (!enabled) return
            if (gatt == null) startScan()
            main.postDelayed(this, SCAN_EVERY_MS)
        }
    }

    private val scanCb = object : ScanCallback() {
        override fun onScanResult(type: Int, r: ScanResult) {
            // Further results of the same scan, or results after switching off, are ignored once a
            // connection exists.
            if (gatt != null || !enabled) return
            stopScan()
            DebugLog.log("TRX-Dial gefunden: ${r.device.address} (${r.rssi} dBm)")
            status = "verbindet …"
            // autoConnect is false, so this is one direct attempt over LE; if connectGatt throws,
            // gatt stays null and the next scanLoop round scans again.
            gatt = try { r.device.connectGatt(app, false, cb, BluetoothDevice.TRANSPORT_LE) } catch (e: Exception) {
                status = "Verbinden: ${e.message}"; null
            }
        }
        // Clearing the flag lets the next scanLoop round start a new scan.
        override fun onScanFailed(code: Int) { scanning = false; status = "Suche fehlgeschlagen ($code)" }
    }

    private fun startScan() {
        if (scanning) return
        // Needs an enabled adapter with an LE scanner; without one only the status is set and the
        // loop retries on its next round.
        val s = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner ?: run { status = "Bluetooth aus"; return }
        try {
            val f = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()
            // Low-latency mode finds the device quickly within the short scan window.
            s.startScan(listOf(f), ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCb)
            scanning = true
            // Ends this scan after SCAN_FOR_MS; if a result already stopped it, stopScan returns
            // at once.
            main.postDelayed({ stopScan() }, SCAN_FOR_MS)
        } catch (e: Exception) { status = "Suche: ${e.message}" }
    }

    private fun stopScan() {
        if (!scanning) return
        scanning = false
        try { adapter?.bluetoothLeScanner?.stopScan(scanCb) } catch (_: Exception) {}
    }

    /**
     * Resets all link state so the next connection starts fresh: queued chunks and partial input
     * of the old link are discarded, and gatt = null lets scanLoop scan again. The status text is
     * left as it is.
     */
    private fun close() {
        ready = false; rxChar = null; writing = false
        synchronized(queue) { queue.clear() }
        inbuf.setLength(0)
        try { gatt?.disconnect() } catch (_: Exception) {}
        try { gatt?.close() } catch (_: Exception) {}
        gatt = null
    }

    /**
     * The stack calls these on its own thread; each posts its work to main, so link state changes
     * only on the main looper.
     */
    @Suppress("DEPRECATION")
    private val cb = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, st: Int, newState: Int) {
            main.post {
                // Events from an older GATT object (after close() or a newer connect) only close
                // that object.
                if (g != gatt) { try { g.close() } catch (_: Exception) {}; return@post }
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        status = "verbunden, richtet ein …"
                        // Asks for an MTU of 247. If the request is refused or throws, discovery
                        // starts at once with the 20-byte payload; otherwise onMtuChanged starts
                        // it.
                        if (!(try { g.requestMtu(247) } catch (_: Exception) { false })) g.discoverServices()
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        DebugLog.log("TRX-Dial getrennt (status=$st)")
                        // close() also nulls gatt, so while still enabled scanLoop finds the dial
                        // again on its next round.
                        close(); status = if (enabled) "getrennt — sucht …" else "aus"
                    }
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, st: Int) {
            // Payload is the MTU minus the 3-byte ATT header: 247 gives 244, 23 gives 20, and
            // anything outside is clamped to 20..244. Discovery runs whatever status st reports.
            main.post { mtuPayload = (mtu - 3).coerceIn(20, 244); try { g.discoverServices() } catch (_: Exception) {} }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, st: Int) {
            main.post {
                val svc = g.getService(SERVICE)
                rxChar = svc?.getCharacteristic(RX)
                val tx = svc?.getCharacteristic(TX)
                // Without both characteristics the device is dropped; the status keeps this reason
                // because close() does not change it.
                if (rxChar == null || tx == null) { status = "kein TRX-Dial-Dienst"; close(); return@post }
                try {
                    g.setCharacteristicNotification(tx, true)
                    val d = tx.getDescriptor(CCCD)
                    // Notifications need the local switch plus a write to the standard client
                    // configuration descriptor. onReady follows in onDescriptorWrite, or at once
                    // when the descriptor is missing or setup throws.
                    if (d != null) { d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE; g.writeDescriptor(d) }
                    else onReady()
                } catch (_: Exception) { onReady() }
            }
        }

        // Only the configuration descriptor is ever written, so this always means setup is done;
        // onReady runs whatever the status.
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, st: Int) { main.post { onReady() } }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, st: Int) {
            // Each completed write frees the single write slot and sends the next chunk, so chunks
            // leave strictly one after another.
            main.post { writing = false; pump() }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // Older API form: the value is read from the characteristic here on the callback
            // thread, before posting, while it still holds this notification.
            if (c.uuid == TX) { val v = c.value ?: return; main.post { onData(v) } }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            if (c.uuid == TX) main.post { onData(value) }
        }
    }

    private fun onReady() {
        // Both the descriptor path and the fallbacks can arrive here; the flag keeps the full send
        // to once per connection.
        if (ready) return
        ready = true
        status = "verbunden"
        DebugLog.log("TRX-Dial bereit (Nutzlast $mtuPayload Byte)")
        sendAll()
    }

    /**
     * Full state in fixed order: menu first, then values, then home page.
     */
    private fun sendAll() { sendObj(host.menuJson()); sendObj(host.valJson()); sendObj(host.homeJson()) }

    // ================= Eingang ==========================================
    private fun onData(b: ByteArray) = takeLines(inbuf, b, ::handle)

    /**
     * Parses one line. Lines that are not JSON, or carry an unknown or missing "t", are ignored.
     * "hello" resends everything, and each input is handed to the Host and followed by push(),
     * which sends values and home on a later main-looper turn.
     */
    private fun handle(line: String) {
        val o = try { JSONObject(line) } catch (_: Exception) { return }
        when (o.optString("t")) {
            "hello" -> sendAll()
            "turn" -> { host.onTurn(o.optInt("d")); push() }
            "click" -> { host.onClick(); push() }
            "set" -> { host.onSet(o.optString("id"), o.optInt("v")); push() }
        }
    }

    // ================= Ausgang ==========================================
    private fun sendObj(o: JSONObject) {
        if (!ready) return
        // Each object becomes one UTF-8 line terminated by a newline.
        val b = (o.toString() + "\n").toByteArray(Charsets.UTF_8)
        synchronized(queue) {
            var i = 0
            // Cuts the line into chunks of at most mtuPayload bytes; with payload 20 a 50-byte
            // line yields 20, 20 and 10 bytes.
            while (i < b.size) { val n = minOf(mtuPayload, b.size - i); queue.addLast(b.copyOfRange(i, i + n)); i += n }
        }
        pump()
    }

    /**
     * Writes the head of the queue only if no write is in flight and the link is ready; later
     * chunks follow from onCharacteristicWrite.
     */
    private fun pump() {
        if (writing || !ready) return
        val g = gatt ?: return
        val c = rxChar ?: return
        val next = synchronized(queue) { queue.removeFirstOrNull() } ?: return
        writing = true
        try {
            // From API 33 writeCharacteristic takes the bytes and returns a status code; before
            // that the value is set on the characteristic, and the call returns a Boolean.
            val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(c, next, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
            } else @Suppress("DEPRECATION") run {
                c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT; c.value = next; g.writeCharacteristic(c)
            }
            // A rejected write goes back to the front of the queue and is retried after 50 ms,
            // which keeps the order.
            if (!ok) { writing = false; synchronized(queue) { queue.addFirst(next) }; main.postDelayed({ pump() }, 50L) }
        } catch (_: Exception) { writing = false }
    }

    companion object {
        /**
         * One instance per process, holding the application context, so the link outlives the
         * screen that attached it.
         */
        @Volatile private var instance: DialLink? = null

        /**
         * Reuses the existing instance and builds one only on the first call (ctx is used only
         * then); the host is always replaced by the one given.
         */
        fun attach(ctx: Context, host: Host): DialLink =
            (instance ?: DialLink(ctx, host)).also { instance = it; it.host = host }

        /** Eigener 128-Bit-Dienst des Dials ("TRX-Dial" im Präfix). */
        val SERVICE: UUID = UUID.fromString("5452582d-4469-616c-8000-000000000000")
        val RX: UUID = UUID.fromString("5452582d-4469-616c-8000-000000000001") // wir schreiben
        val TX: UUID = UUID.fromString("5452582d-4469-616c-8000-000000000002") // der Dial benachrichtigt
        /**
         * Standard Bluetooth client characteristic configuration descriptor.
         */
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val SCAN_FOR_MS = 4_000L
        private const val SCAN_EVERY_MS = 8_000L
    }
}
