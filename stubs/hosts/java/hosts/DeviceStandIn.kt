/*
 * Stands in for a BLE end device, as plumbing on Robolectric's Bluetooth shadows. Given its
 * address and name it advertises a beacon (service UUID FE03 and manufacturer data of company
 * 0x0171, payload built by Beacon) every 100 ms to the running scans, so scans started before and
 * after advertise() both see it. When the phone calls connectGatt it serves service FE03 with the
 * write characteristic (write without response) and the notify characteristic (notify, CCCD),
 * allows notification and reports the connection. Each write to the write characteristic is kept
 * in writes and handed to onWrite; an enabled CCCD calls onSubscribed. send() notifies the phone,
 * dropLink() ends the link. Every GATT callback and hook runs later on the main looper, as a real
 * stack answers, so Nordic's BleManager runs as on a device. Transport framing, flex and ASL
 * sit on top of onWrite and send(), in DeviceLink.
 *
 * Looper recipe: annotate the test class @LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST) and
 * enable Bluetooth (shadowOf(adapter).setEnabled(true)) before creating the device. The main
 * looper then runs on its own thread, so the test thread may block (runBlocking, latches) while
 * Nordic's BleManager and scanner work there; Nordic's timeouts and retries run on a
 * java.util.Timer in real time, and so does the advertising. Messages posted to the main looper
 * with a delay do not come due by themselves in this mode: advance them from the test thread with
 * shadowOf(Looper.getMainLooper()).idleFor(duration). In the default paused mode the test thread
 * is the main looper, so runBlocking there deadlocks.
 */
package hosts

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.util.BleConstants
import java.util.Timer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.timerTask
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class DeviceStandIn(val address: String, val name: String) {
    companion object {
        const val ADVERTISING_INTERVAL_MS = 100L
    }

    /**
     * The beacon fields BeaconScanCallback reads. payload() gives the manufacturer data:
     * [header][version:3 battery:2 deviceMode:2 unused:1][frameIndicator:2 reserved:2 idType:4]
     * [5-byte id][apId, 4 ASCII][rawId, 6 bytes]; apId and rawId are left out when null.
     */
    class Beacon(
        val id: ByteArray = ByteArray(5),
        val frameIndicator: Int = 0,
        val deviceMode: Int = 0,
        val battery: Int = 0,
        val version: Int = 1,
        val header: Int = 0,
        val idType: Int = 0,
        val reserved: Int = 0,
        val apId: String? = null,
        val rawId: ByteArray? = null,
    ) {
        // Version 2 has no battery field: its second byte is version:3 sequence:4 (deviceMode) unused:1.
        fun payload(): ByteArray {
            val second = if (version == 2) version shl 5 or (deviceMode and 15 shl 1)
            else version shl 5 or (battery and 3 shl 3) or (deviceMode and 3 shl 1)
            val third = frameIndicator and 3 shl 6 or (reserved and 3 shl 4) or (idType and 15)
            return byteArrayOf(header.toByte(), second.toByte(), third.toByte()) + id +
                (apId?.toByteArray(Charsets.US_ASCII) ?: ByteArray(0)) + (rawId ?: ByteArray(0))
        }
    }

    private val main = Handler(Looper.getMainLooper())
    private val application = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter = application.getSystemService(BluetoothManager::class.java)!!.adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    val writes = CopyOnWriteArrayList<ByteArray>()
    @Volatile var onWrite: (ByteArray) -> Unit = {}
    @Volatile var onSubscribed: () -> Unit = {}
    private var advertising: Timer? = null
    @Volatile var rssi = -60
        set(value) {
            field = value
            gatt?.let { shadowOf(it).setRssi(value) }
        }
    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var callback: BluetoothGattCallback? = null
    @Volatile private var notifyCharacteristic: BluetoothGattCharacteristic? = null

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor(::serve)
    }

    /**
     * Advertises beacon every ADVERTISING_INTERVAL_MS of real time (a timer posting to the main
     * looper), to each running scan whose filters take it, so scans started later see it too. It
     * goes on until stopAdvertising, another advertise, or the end of the test.
     */
    @Synchronized
    fun advertise(beacon: Beacon) {
        stopAdvertising()
        val record = ScanRecord.parseFromBytes(advertisement(beacon.payload()))
        val timer = Timer(true)
        timer.scheduleAtFixedRate(timerTask {
            if (RuntimeEnvironment.getApplication() !== application) timer.cancel() else main.post { deliver(record) }
        }, 0, ADVERTISING_INTERVAL_MS)
        advertising = timer
    }

    @Synchronized
    fun stopAdvertising() {
        advertising?.cancel()
        advertising = null
    }

    private fun deliver(record: ScanRecord) {
        val result = ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos())
        shadowOf(adapter.bluetoothLeScanner).activeScans
            .filter { it.scanFilters().isNullOrEmpty() || it.scanFilters().any { f -> f.matches(result) } }
            .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** Sends value as a notification of the notify characteristic. */
    fun send(value: ByteArray) = main.post {
        val characteristic = notifyCharacteristic ?: return@post
        characteristic.value = value
        callback?.onCharacteristicChanged(gatt ?: return@post, characteristic, value)
    }

    /** Drops the link as a device going out of range would. */
    fun dropLink() = main.post { gatt?.let { shadowOf(it).notifyDisconnection(address) } }

    private fun advertisement(payload: ByteArray): ByteArray {
        val nameBytes = name.toByteArray(Charsets.UTF_8)
        return byteArrayOf(2, 0x01, 0x06, 3, 0x03, 0x03, 0xFE.toByte()) +
            byteArrayOf((payload.size + 3).toByte(), 0xFF.toByte(), 0x71, 0x01) + payload +
            byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
    }

    private fun serve(newGatt: BluetoothGatt) {
        val service = BluetoothGattService(BleConstants.SIDEWALK_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = BluetoothGattCharacteristic(
            BleConstants.PRIMARY_CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        val notify = BluetoothGattCharacteristic(
            BleConstants.SECONDARY_CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ
        )
        notify.addDescriptor(
            BluetoothGattDescriptor(
                BleConstants.CCC_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
            )
        )
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        val shadow = shadowOf(newGatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        shadow.setRssi(rssi)
        gatt = newGatt
        notifyCharacteristic = notify
        callback = shadow.gattCallback
        shadow.gattCallback = Reposting(shadow.gattCallback)
        main.post { shadow.notifyConnection(address) }
    }

    /** Passes each callback the shadow gives synchronously on to the phone's callback later. */
    private inner class Reposting(private val phone: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) {
            main.post { phone.onConnectionStateChange(g, status, state) }
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            main.post { phone.onServicesDiscovered(g, status) }
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val value = c.value.copyOf()
            main.post { phone.onCharacteristicWrite(g, c, status) }
            if (c.uuid == BleConstants.PRIMARY_CHARACTERISTIC_UUID) {
                writes += value
                main.post { onWrite(value) }
            }
        }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            val enabled = d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            main.post { phone.onDescriptorWrite(g, d, status) }
            if (d.uuid == BleConstants.CCC_DESCRIPTOR_UUID && enabled) main.post { onSubscribed() }
        }
        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
            main.post { phone.onReadRemoteRssi(g, rssi, status) }
        }
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            main.post { phone.onMtuChanged(g, mtu, status) }
        }
        override fun onPhyUpdate(g: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
            main.post { phone.onPhyUpdate(g, txPhy, rxPhy, status) }
        }
        override fun onPhyRead(g: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
            main.post { phone.onPhyRead(g, txPhy, rxPhy, status) }
        }
        override fun onConnectionUpdated(g: BluetoothGatt, interval: Int, latency: Int, timeout: Int, status: Int) {
            main.post { phone.onConnectionUpdated(g, interval, latency, timeout, status) }
        }
    }
}
