/*
 * Drives DialLink through Robolectric's Bluetooth shadows. dialFound enables the adapter, answers
 * the link's single LE scan with a device, and hands back a connected GATT whose service carries
 * an RX write characteristic and a TX notify characteristic. The test then pushes raw notification
 * bytes on TX, as the dial would send them. A recording Host shows which callbacks fire, and the
 * GATT shows what the link wrote last. Messages are newline-terminated JSON, so a message split
 * across notifications must be held until its newline arrives.
 */
package de.telsalix.jaytrxpoc.hw

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** TRX-Dial over BLE: found by its service, it gets menu, values and home; its events reach the host. */
@RunWith(RobolectricTestRunner::class)
class DialLinkTest {
    @Test fun dialEventsReachTheHost() {
        val ctx = RuntimeEnvironment.getApplication()
        val events = ArrayList<String>()
        // The volume that valJson and homeJson report; onTurn adds the turn to it, so after the
        // turn of 3 it reads 8, which is the v expected in the last write.
        var vol = 5
        val host = object : DialLink.Host {
            override fun menuJson() = JSONObject().put("t", "menu")
            override fun valJson() = JSONObject().put("t", "val").put("v", JSONObject().put("vol", vol))
            override fun homeJson() = JSONObject().put("t", "home").put("v", vol)
            override fun onTurn(d: Int) { events.add("turn $d"); vol += d }
            override fun onClick() { events.add("click") }
            override fun onSet(id: String, v: Int) { events.add("set $id $v") }
        }
        val link = DialLink.attach(ctx, host)
        link.setEnabled(true)
        // setEnabled must come first, because dialFound expects exactly one scan callback to be
        // registered already.
        val (gatt, tx) = dialFound(ctx)
        assertTrue(link.status, link.ready)
        val cb = shadowOf(gatt).gattCallback
        // The set message is cut off after its id and its value comes in the next notification, so
        // "set tg 91" only appears if the link buffers the unfinished line.
        val wire = """{"t":"turn","d":3}""" + "\n" + """{"t":"click"}""" + "\n" + """{"t":"set","id":"tg","""
        cb.onCharacteristicChanged(gatt, tx, wire.toByteArray())
        cb.onCharacteristicChanged(gatt, tx, "\"v\":91}\n".toByteArray())
        // Host callbacks are expected only after the main looper has run, so its queued work is
        // drained before the events are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("turn 3", "click", "set tg 91"), events)
        // Nach jedem Ereignis gehen Werte und Startseite neu hinaus.
        assertEquals("{\"t\":\"home\",\"v\":8}\n", String(shadowOf(gatt).latestWrittenBytes))
    }
}

/** A TRX-Dial appears to the scan of an enabled [DialLink] and connects; gives its GATT and notify characteristic. */
internal fun dialFound(ctx: Context): Pair<BluetoothGatt, BluetoothGattCharacteristic> {
    val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    shadowOf(adapter).setEnabled(true)
    // Idling after enabling the adapter lets the enabled link react and register its scan.
    shadowOf(Looper.getMainLooper()).idle()
    val dev = adapter.getRemoteDevice("00:11:22:33:44:55")
    shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(1, ScanResult(dev, null, -50, 0L))
    // single() fails unless the scan result led to exactly one GATT connection.
    val gatt: BluetoothGatt = shadowOf(dev).bluetoothGatts.single()
    val svc = BluetoothGattService(DialLink.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    val tx = BluetoothGattCharacteristic(DialLink.TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
    svc.addCharacteristic(BluetoothGattCharacteristic(DialLink.RX, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
    svc.addCharacteristic(tx)
    shadowOf(gatt).addDiscoverableService(svc)
    shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
    // Runs the connection callback and service discovery queued on the main looper; after this the
    // link is expected to be ready.
    shadowOf(Looper.getMainLooper()).idle()
    return gatt to tx
}
