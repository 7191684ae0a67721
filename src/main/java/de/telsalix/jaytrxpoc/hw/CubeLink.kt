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
 * BLE-Partner für den **SvxCube**.
 *
 * Sucht per Scan nach dem Cube-Dienst, verbindet sich als GATT-Client und tauscht
 * zeilenweise JSON aus (RX schreiben wir, TX benachrichtigt der Cube).
 *
 *  * `hb` vom Cube wird über unseren MQTT-Broker veröffentlicht; das daraus
 *    abgeleitete `/auth`-Topic abonnieren wir und reichen es als `auth` zurück.
 *  * `cmd` vom Cube: folgt er uns selbst, wird der Befehl lokal in der App
 *    ausgeführt; sonst geht er über sein Befehls-Topic per MQTT, und die
 *    Quittung des Controllers wird als `ack` zurückgemeldet.
 *  * `aprs_tx`/`aprs_rx` werden ans APRS-IS weitergegeben und mit `aprs_ack` quittiert.
 *
 * Die BLE-Callbacks laufen auf Binder-Threads und geben die Verarbeitung per
 * [Handler] an den Hauptthread ab.
 *
 * [attach] gibt die laufende Instanz zurück (oder legt sie an) und setzt den Host neu.
 */
class CubeLink private constructor(
    ctx: Context,
    host: Host,
) {
    /** Host-Callbacks. Bei [attach] neu gesetzt, denn die Verbindung ist global,
     *  der Host ist es nicht. */
    interface Host {
        fun myCall(): String

        fun myLoc(): String

        fun logins(): Int

        fun appVersion(): String

        /** Welches TG der Benutzer gerade zeigt; 0 = auf keiner. */
        fun currentTg(): Int

        /** Ob die APRS-IS-Verbindung gerade bereit ist. */
        fun aprsReady(): Boolean

        /** Eine Zeile ans APRS-IS senden; true bei Erfolg. */
        fun aprsSend(line: String): Boolean

        /** Talkgroup wählen; true bei Erfolg. */
        fun selectTg(tg: Int): Boolean

        /** Knoteninfo zu einem Rufzeichen anfordern. */
        fun requestNode(call: String)

        fun mqttPublish(
            topic: String,
            payload: String,
        ): Boolean

        fun setCubeTopics(topics: Set<String>)

        fun onCubeChanged()
    }

    @Volatile
    var host: Host = host
    private val app: Context = ctx.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val adapter: BluetoothAdapter? =
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    @Volatile private var mode: Int = 0 // 0 aus · 1 WLAN · 2 beides · 3 nur BLE

    fun modeName(): String = MODES[mode]

    // ---- GATT-Zustand ----------------------------------------------------------
    private var gatt: BluetoothGatt? = null
    private var rxChar: BluetoothGattCharacteristic? = null
    private var scanning = false

    @Volatile var ready = false // Dienst entdeckt, TX-Benachrichtigung scharf
        private set
    private var mtuPayload = 20 // Bytes je Schreibvorgang nach MTU-Aushandlung

    // Warteschlange → ein Write gleichzeitig: nächstes erst nach Callback.
    private val queue = ArrayDeque<ByteArray>()
    private var writing = false
    private val inbuf = StringBuilder()

    // ---- das, was der Cube meldet ---------------------------------------------
    var cubeCall = ""
        private set
    var cubeFw = ""
        private set
    var cubeFollow = ""
        private set
    var cubePro = -1 // 1 PRO · 0 LITE · -1 unbekannt
        private set
    var cubeWifi = -1
        private set
    var cubeBat = -1
        private set
    private var cubeMac = ""
    private var cubePty = ""
    private var cmdTopic = ""
    private var authTopic = ""
    private var lastClient = ""
    private var lastSentAt = 0L

    private var lastClientAt = 0L
    private var lastTimeAt = 0L
    private var helloAprs = false

    private data class Pending(val cmd: String, val tg: Int, val v: String, val until: Long)

    private val pending = HashMap<Int, Pending>()

    // ---- Scan ------------------------------------------------------------------
    private val scanLoop: Runnable =
        object : Runnable {
            override fun run() {
                if (mode == 0) return
                if (gatt == null) startScan()
                main.postDelayed(this, SCAN_EVERY_MS)
            }
        }

    private val scanCb =
        object : ScanCallback() {
            override fun onScanResult(
                type: Int,
                r: ScanResult,
            ) {
                if (gatt != null || mode == 0) return
                stopScan()
                DebugLog.log("SvxCube gefunden: ${try { r.device.name } catch (_: Exception) { null } ?: r.device.address} (${r.rssi} dBm)")
                connect(r.device)
            }

            override fun onScanFailed(code: Int) {
                scanning = false
                status = "Suche fehlgeschlagen ($code)"
            }
        }

    @Suppress("DEPRECATION")
    private val cb =
        object : BluetoothGattCallback() {
            override fun onConnectionStateChange(
                g: BluetoothGatt,
                st: Int,
                newState: Int,
            ) {
                main.post {
                    if (g != gatt) {
                        try {
                            g.close()
                        } catch (_: Exception) {
                        }
                        return@post
                    }
                    when (newState) {
                        BluetoothProfile.STATE_CONNECTED -> {
                            status = "verbunden, richtet ein …"
                            try {
                                if (!g.requestMtu(247)) g.discoverServices()
                            } catch (_: Exception) {
                                g.discoverServices()
                            }
                        }
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            DebugLog.log("SvxCube getrennt (status=$st)")
                            close()
                            status =
                                if (mode != 0) {
                                    "getrennt — sucht …"
                                } else {
                                    "aus"
                                }
                            main.removeCallbacks(tick)
                            host.onCubeChanged()
                        }
                    }
                }
            }

            override fun onMtuChanged(
                g: BluetoothGatt,
                mtu: Int,
                st: Int,
            ) {
                main.post {
                    mtuPayload = (mtu - 3).coerceIn(20, 244)
                    try {
                        g.discoverServices()
                    } catch (_: Exception) {
                    }
                }
            }

            override fun onServicesDiscovered(
                g: BluetoothGatt,
                st: Int,
            ) {
                main.post {
                    val svc = g.getService(SERVICE)
                    if (svc == null) {
                        status = "kein SvxCube-Dienst"
                        close()
                        return@post
                    }
                    rxChar = svc.getCharacteristic(RX)
                    val tx = svc.getCharacteristic(TX)
                    if (rxChar == null || tx == null) {
                        status = "Dienst unvollständig"
                        close()
                        return@post
                    }
                    try {
                        g.setCharacteristicNotification(tx, true)
                        val d = tx.getDescriptor(CCCD)
                        if (d != null) {
                            d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            g.writeDescriptor(d)
                        } else {
                            onReady()
                        }
                    } catch (_: Exception) {
                        onReady()
                    }
                }
            }

            override fun onDescriptorWrite(
                g: BluetoothGatt,
                d: BluetoothGattDescriptor,
                st: Int,
            ) {
                main.post { onReady() }
            }

            override fun onCharacteristicWrite(
                g: BluetoothGatt,
                c: BluetoothGattCharacteristic,
                st: Int,
            ) {
                main.post {
                    writing = false
                    pump()
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onCharacteristicChanged(
                g: BluetoothGatt,
                c: BluetoothGattCharacteristic,
            ) {
                if (c.uuid == TX) {
                    val v = c.value ?: return
                    main.post { onData(v) }
                }
            }

            override fun onCharacteristicChanged(
                g: BluetoothGatt,
                c: BluetoothGattCharacteristic,
                value: ByteArray,
            ) {
                if (c.uuid == TX) main.post { onData(value) }
            }
        }

    /** Verbindungszustand als Text für die UI. */
    var status: String = "aus"
        private set

    /** 1 Hz solange verbunden: client erneuern, hello/Zeit/ping bei Bedarf senden
     *  und unbeantwortete Befehle ablaufen lassen. */
    private val tick: Runnable =
        object : Runnable {
            override fun run() {
                if (!ready) return
                val now = System.currentTimeMillis()
                sendClient(false)

                // APRS-IS kann erst nach der Verbindung bereit werden — `hello` nochmals,
                // wenn sich das unterscheidet.
                if (host.aprsReady() != helloAprs) {
                    DebugLog.log("SvxCube: APRS-IS ${if (helloAprs) "weg" else "jetzt bereit"}, hello neu")
                    sendHello()
                }

                // Uhr alle fünf Minuten neu stellen.
                if (now - lastTimeAt > TIME_EVERY_MS) sendTime()

                // Nach 30 s ohne Sendung ein ping.
                if (now - lastSentAt > PING_IDLE_MS) sendObj(JSONObject().put("t", "ping"))
                val timedOut = pending.filterValues { it.until < now }
                timedOut.forEach { (id, pd) ->
                    pending.remove(id)
                    DebugLog.log("SvxCube: Befehl $id (${pd.cmd}) ohne Antwort des Controllers")
                    sendAck(id, pd.cmd, pd.tg, false, "keine Antwort")
                }
                main.postDelayed(this, 1_000L)
            }
        }

    // ================= Bedienelemente =========================================

    /** 0 aus · 1 WLAN · 2 beides · 3 nur BLE. Wechselt zur Laufzeit: Suche starten,
     *  Verbindung kappen oder den neuen Modus an den Cube melden. */
    fun setMode(m: Int): Boolean =
        main.post {
            val mm = m.coerceIn(0, 3)
            if (mm == mode) return@post
            val was = mode
            mode = mm
            if (mm == 0) {
                DebugLog.log("SvxCube: aus")
                main.removeCallbacks(scanLoop)
                main.removeCallbacks(tick)
                stopScan()
                close()
                status = "aus"
                host.setCubeTopics(emptySet())
                host.onCubeChanged()
                return@post
            }
            DebugLog.log("SvxCube: Modus ${MODES[mm]}")
            if (was == 0) {
                status = "sucht …"
                scanLoop.run()
            } else if (ready) {
                // Verbindung behalten, neuen Modus per mode und hello melden.
                sendObj(JSONObject().put("t", "mode").put("mode", WIRE[mm]))
                sendHello()
            }
            host.onCubeChanged()
        }

    // ================= Verbindung ============================================

    private fun startScan() {
        if (scanning) return
        val s = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner ?: run {
            status = "Bluetooth aus"
            return
        }
        try {
            val f = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()
            val sc = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            s.startScan(listOf(f), sc, scanCb)
            scanning = true
            main.postDelayed({ stopScan() }, SCAN_FOR_MS)
        } catch (e: Exception) {
            status = "Suche: ${e.message}"
        }
    }

    private fun stopScan() {
        if (!scanning) return
        scanning = false
        try {
            adapter?.bluetoothLeScanner?.stopScan(scanCb)
        } catch (_: Exception) {
        }
    }

    private fun connect(dev: BluetoothDevice) {
        status = "verbindet …"
        gatt =
            try {
                dev.connectGatt(app, false, cb, BluetoothDevice.TRANSPORT_LE)
            } catch (e: Exception) {
                status = "Verbinden: ${e.message}"
                null
            }
    }

    private fun close() {
        ready = false
        rxChar = null
        writing = false
        synchronized(queue) { queue.clear() }
        inbuf.setLength(0)
        pending.clear()
        cubeCall = ""
        cubeFw = ""
        cubeFollow = ""
        cubeWifi = -1
        cubePro = -1
        cubeBat = -1
        cmdTopic = ""
        authTopic = ""
        lastClient = ""
        try {
            gatt?.disconnect()
        } catch (_: Exception) {
        }
        try {
            gatt?.close()
        } catch (_: Exception) {
        }
        gatt = null
        host.setCubeTopics(emptySet())
    }

    // ================= Handshake =========================================

    private fun onReady() {
        if (ready) return
        ready = true
        status = "verbunden"
        DebugLog.log("SvxCube bereit (Nutzlast $mtuPayload Byte), hello mit Modus ${WIRE[mode]}")
        sendHello()
        sendTime()
        sendClient(true)
        // Bekannte Login-Zahl gleich mitschicken.
        host.logins().takeIf { it > 0 }?.let { sendObj(JSONObject().put("t", "logins").put("n", it)) }
        updateTopics()
        main.removeCallbacks(tick)
        main.postDelayed(tick, 1_000L)
        host.onCubeChanged()
    }

    private fun sendHello() {
        helloAprs = host.aprsReady()
        // caps: was die App für den Cube übernimmt.
        val hints = JSONArray().put("cmd").put("auth_relay")
        if (helloAprs) hints.put("aprs_is")
        sendObj(
            JSONObject().put("t", "hello")
                .put("app", "JaYTrX")
                .put("ver", host.appVersion())
                .put("call", host.myCall())
                .put("mode", WIRE[mode])
                .put("caps", hints),
        )
    }

    // ================= Eingang ==========================================

    private fun onData(b: ByteArray) = takeLines(inbuf, b, ::handle)

    private fun handle(line: String) {
        val o = try { JSONObject(line) } catch (_: Exception) { return }
        when (o.optString("t")) {
            "info" -> {
                cubeCall = o.optString("call")
                cubeFw = o.optString("fw_short", o.optString("fw"))
                cubeMac = o.optString("mac")
                cubeFollow = o.optString("follow", cubeFollow)
                cubePty = o.optString("pty")
                cmdTopic = o.optString("cmd_topic")
                if (o.has("pro")) cubePro = o.optInt("pro")
                DebugLog.log("SvxCube: info $cubeCall fw $cubeFw folgt $cubeFollow cmd=$cmdTopic")
                status = "verbunden · ${cubeCall.ifBlank { "Cube" }}"
                updateTopics()
                host.onCubeChanged()
            }
            "state" -> {
                if (o.has("follow")) cubeFollow = o.optString("follow")
                if (o.has("wifi")) cubeWifi = o.optInt("wifi")
                if (o.has("pro")) cubePro = o.optInt("pro")
                if (o.has("bat")) cubeBat = o.optInt("bat")
                updateTopics()
                host.onCubeChanged()
            }
            "cmd" -> runCmd(o)
            "pong" -> { /* nichts zu antworten */ }
            // Vom Cube zu sendendes Paket ans APRS-IS, jede Zeile wird quittiert.
            "aprs_tx" -> aprsGate(o.optInt("id"), o.optString("pkt"))
            // Vom Cube empfangenes Paket als Gateway ans APRS-IS.
            "aprs_rx" -> aprsGate(o.optInt("id"), o.optString("gw"))
            // Heartbeat des Cubes über unseren Broker weiterreichen.
            "hb" -> {
                val t = o.optString("topic")
                val pl = o.optString("payload")
                if (t.isNotBlank()) {
                    host.mqttPublish(t, pl)
                    // Auth-Topic aus dem hb-Topic ableiten: …/hb → …/auth.
                    val at = if (t.endsWith("/hb")) t.dropLast(3) + "/auth" else null
                    if (!at.isNullOrBlank() && at != authTopic) {
                        authTopic = at
                        updateTopics()
                    }
                }
            }
        }
    }

    /** Zeile ans APRS-IS senden und dem Cube mit `aprs_ack` quittieren. */
    private fun aprsGate(id: Int, line: String) {
        val ok = line.isNotBlank() && host.aprsReady() && host.aprsSend(line)
        sendObj(JSONObject().put("t", "aprs_ack").put("id", id).put("ok", if (ok) 1 else 0))
    }

    /** Eine `cmd` vom Cube auswerten: folgt er uns selbst, lokal in der App ausführen;
     *  sonst übers Befehls-Topic per MQTT, die Quittung kommt vom Controller. */
    private fun runCmd(o: JSONObject) {
        val id = o.optInt("id")
        val cmd = o.optString("cmd")
        val tg = (o.optString("tg", "0")).toIntOrNull() ?: 0
        val v = o.optString("v")
        val from = o.optString("from", cubeFollow)

        // Folgt der Cube uns selbst: lokal ausführen und sofort quittieren.
        if (from.isNotBlank() && base(from) == base(host.myCall())) {
            if (cmd == "TG" && tg >= 0) {
                val ok = host.selectTg(tg)
                DebugLog.log("SvxCube: TG $tg vom Cube (lokal) ${if (ok) "gewählt" else "ging nicht"}")
                sendAck(id, cmd, tg, ok, null)
            } else {
                // Andere Befehle gehen lokal nicht.
                sendAck(id, cmd, tg, false, "in der App nicht möglich")
            }
            return
        }

        val topic = cmdTopic.ifBlank { o.optString("cmd_topic") }
        if (topic.isBlank()) return sendAck(id, cmd, tg, false, "kein cmd-Topic")

        val msg = JSONObject().put("cmd", cmd)
        if (cmd == "TG") msg.put("tg", tg) else msg.put("v", v)
        msg.put("from", from)
            .put("call", o.optString("call", cubeCall))
            .put("mac", o.optString("mac", cubeMac))
            .put("pty", o.optString("pty", cubePty))
            .put("ms", System.currentTimeMillis())
            .put("ack", 0)
        if (host.mqttPublish(topic, msg.toString())) {
            pending[id] = Pending(cmd, tg, v, System.currentTimeMillis() + CMD_TIMEOUT_MS)
            DebugLog.log("SvxCube: Befehl $cmd ${if (cmd == "TG") tg else v} an $from über $topic")
        } else {
            sendAck(id, cmd, tg, false, "MQTT getrennt")
        }
    }

    private fun sendAck(
        id: Int,
        cmd: String,
        tg: Int,
        ok: Boolean,
        msg: String?,
    ) {
        val o = JSONObject().put("t", "ack").put("cmd", cmd).put("ok", if (ok) 1 else 0).put("id", id)
        if (cmd == "TG") o.put("tg", tg)
        if (msg != null) o.put("msg", msg)
        sendObj(o)
    }

    /**
     * Sprecher-Beginn oder -Ende an den Cube melden.
     *
     * @param start true bei Beginn, false bei Ende
     */
    fun onTalker(
        tg: Int,
        call: String,
        start: Boolean,
        time: String,
    ): Boolean =
        main.post {
            if (!ready || call.isBlank()) return@post
            // Nur zum eigenen TG, sofern eines gewählt ist.
            val mine = host.currentTg()
            if (mine > 0 && tg != mine) return@post
            val o = JSONObject().put("t", "live").put("talk", if (start) "start" else "stop").put("call", call).put("tg", tg)
            if (time.isNotBlank()) o.put("time", time)
            sendObj(o)
            // Beim Beginn Knoteninfo zum Sprecher anfordern.
            if (start) host.requestNode(call)
        }

    /** Rufzeichen → Locator an den Cube melden. */
    fun onNode(
        call: String,
        loc: String,
    ): Boolean =
        main.post {
            if (!ready || call.isBlank() || loc.isBlank()) return@post
            sendObj(JSONObject().put("t", "node").put("call", call).put("loc", loc))
        }

    /** Eigene Daten (TG, Position) sofort neu an den Cube senden. */
    fun onOwnChanged(): Boolean = main.post { if (ready) sendClient(true) }

    /** `client` senden, falls geändert oder fällig. */
    fun poll() {
        if (ready) sendClient(false)
    }

    /** MQTT-Nachricht auf einem der Cube-Topics auswerten: Auth, Logins oder Befehls-Quittung. */
    fun onMqtt(
        topic: String,
        payload: String,
    ): Boolean = main.post {
        if (!ready) return@post
        when {
            topic.isNotBlank() && topic == authTopic -> runCatching { sendObj(JSONObject(payload).put("t", "auth")) }
            topic == "/server/state/logins" -> {
                payload.trim().toIntOrNull()?.let { sendObj(JSONObject().put("t", "logins").put("n", it)) }
            }
            topic.isNotBlank() && topic == cmdTopic ->
                runCatching {
                    val o = JSONObject(payload)
                    if (o.optInt("ack", 0) == 1) {
                        val cmd = o.optString("cmd")
                        val tg = (o.optString("tg", "0")).toIntOrNull() ?: 0
                        val pd = pending.entries.firstOrNull { it.value.cmd == cmd && (cmd != "TG" || it.value.tg == tg) }
                        if (pd != null) {
                            pending.remove(pd.key)
                            sendAck(pd.key, cmd, tg, true, null)
                            DebugLog.log("SvxCube: Controller bestätigt $cmd ${if (cmd == "TG") tg else ""}")
                        }
                    }
                }
        }
    }

    // ================= Ausgang/Hilfsfunktionen =================================

    private fun updateTopics() {
        if (!ready) {
            host.setCubeTopics(emptySet())
            return
        }
        val s = mutableSetOf("/server/state/logins")
        if (authTopic.isNotBlank()) s.add(authTopic)
        // Befehls-Topic nur, wenn der Cube jemand anderem als uns folgt.
        if (cubeFollow.isNotBlank() && base(cubeFollow) != base(host.myCall()) && cmdTopic.isNotBlank()) {
            s.add(cmdTopic)
        }
        host.setCubeTopics(s)
    }

    private fun sendClient(force: Boolean) {
        val tg = host.currentTg()
        val o =
            JSONObject().put("t", "client").put("call", host.myCall())
                .put("tg", tg).put("online", 1)
        // Position nur, wenn bekannt.
        host.myLoc().takeIf { it.isNotBlank() }?.let { o.put("loc", it) }
        // Unverändert höchstens alle 15 s neu senden.
        val key = tg.toString() + "|" + o.optString("loc")
        val now = System.currentTimeMillis()
        if (!force && key == lastClient && now - lastClientAt < CLIENT_EVERY_MS) return
        lastClient = key
        lastClientAt = now
        sendObj(o)
    }

    // Uhrzeit als Unix-Sekunden an den Cube.
    private fun sendTime() {
        lastTimeAt = System.currentTimeMillis()
        sendObj(JSONObject().put("t", "time").put("epoch", lastTimeAt / 1000L))
    }

    private fun sendObj(o: JSONObject) {
        if (!ready) return
        val b = (o.toString() + "\n").toByteArray(Charsets.UTF_8)
        if (b.size > 512) {
            // Zeilen über 512 Byte werden nicht gesendet.
            DebugLog.log("SvxCube: Zeile zu lang (${b.size} Byte), verworfen")
            return
        }
        synchronized(queue) {
            var i = 0
            while (i < b.size) {
                val n = minOf(mtuPayload, b.size - i)
                queue.addLast(b.copyOfRange(i, i + n))
                i += n
            }
        }
        lastSentAt = System.currentTimeMillis()
        pump()
    }

    private fun pump() {
        if (writing || !ready) return
        val g = gatt ?: return
        val c = rxChar ?: return
        val next = synchronized(queue) { if (queue.isEmpty()) null else queue.removeFirst() } ?: return
        writing = true
        try {
            val ok =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeCharacteristic(c, next, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                        BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        c.value = next
                        g.writeCharacteristic(c)
                    }
                }
            if (!ok) {
                writing = false
                synchronized(queue) { queue.addFirst(next) }
                main.postDelayed({ pump() }, 50L)
            }
        } catch (e: Exception) {
            writing = false
        }
    }

    /** Eine Zeile für die UI: Modus und was der Cube meldet. */
    fun summary(): String {
        if (mode == 0) return "aus"
        if (!ready) return "${MODES[mode]} · $status"
        val parts = mutableListOf(MODES[mode])
        if (cubeCall.isNotBlank()) parts.add(cubeCall)
        if (cubeFollow.isNotBlank()) parts.add("folgt $cubeFollow")
        if (cubePro >= 0) parts.add(if (cubePro == 1) "PRO" else "LITE")
        if (cubeWifi >= 0) parts.add(if (cubeWifi == 1) "WLAN an" else "WLAN aus")
        if (cubeBat >= 0) parts.add("$cubeBat %")
        return parts.joinToString(" · ")
    }

    companion object {
        @Volatile private var instance: CubeLink? = null

        /**
         * Die laufende Verbindung — neu, falls noch keine da ist.
         * Bindet an [host] an.
         */
        fun attach(
            ctx: Context,
            host: Host,
        ): CubeLink =
            (instance ?: CubeLink(ctx, host)).also {
                instance = it
                it.host = host
            }

        /** Eigener 128-Bit-Dienst des Cubes. */
        val SERVICE: UUID = UUID.fromString("a7c3e000-5663-4c69-6e6b-537678437562")
        val RX: UUID = UUID.fromString("a7c3e001-5663-4c69-6e6b-537678437562") // wir schreiben
        val TX: UUID = UUID.fromString("a7c3e002-5663-4c69-6e6b-537678437562") // der Cube benachrichtigt
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        val MODES = listOf("aus", "WLAN", "beides", "nur BLE")
        private val WIRE = listOf("", "wifi", "both", "ble")

        /** Unveränderten client höchstens so oft neu senden. */
        private const val CLIENT_EVERY_MS = 15_000L

        /** Nach so langer Sendepause ein ping. */
        private const val PING_IDLE_MS = 30_000L

        private const val TIME_EVERY_MS = 300_000L
        private const val CMD_TIMEOUT_MS = 5_000L
        private const val SCAN_FOR_MS = 4_000L
        private const val SCAN_EVERY_MS = 8_000L

        /** Rufzeichen-Vergleich: getrimmt, großgeschrieben, ohne Zusatz nach '-'. */
        fun base(call: String): String = call.trim().uppercase().substringBefore('-')
    }
}

/** Zeilenweises JSON über GATT (Cube und TRX-Dial): [b] an [buf] hängen, jede volle, nicht leere Zeile an [handle]. */
internal fun takeLines(buf: StringBuilder, b: ByteArray, handle: (String) -> Unit) {
    buf.append(String(b, Charsets.ISO_8859_1))
    while (true) {
        val i = buf.indexOf("\n")
        if (i < 0) break
        val line = String(buf.substring(0, i).toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8).trim()
        buf.delete(0, i + 1)
        if (line.isNotEmpty()) handle(line)
    }
    if (buf.length > 4096) buf.setLength(0) // nie ein Newline gesehen → Müll
}
