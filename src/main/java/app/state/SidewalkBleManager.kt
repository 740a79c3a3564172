/*
 * Wraps a BLE link to an accessory that exposes one service with a write characteristic and a
 * notify characteristic, and turns library failures into AccessoryError values.
 * isRequiredServiceSupported picks the two characteristics at discovery, and initialize routes
 * every notification into receiveChannel. The send methods push bytes out through the write
 * characteristic, and the read methods pull them back from that channel. Both characteristics are
 * cleared when services are invalidated, so each transfer checks the link and the characteristic
 * first. writeChunks can record a write time under a clock id, which readFromAccessory consults
 * when the link is down.
 */
package app.state

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.util.Log
import app.error.AccessoryError
import app.error.AccessoryReadTimeoutError
import app.error.CodedError302
import app.error.CodedError315
import app.error.ErrorCode301
import app.error.ErrorCode326
import app.error.ErrorCodeWithValue327
import app.error.MissingCharacteristicError
import app.frame.BitReader
import app.frame.ChannelByteSource
import app.stream.Chunker
import app.util.BleConstants
import app.util.CryptoHelper
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import java.util.Locale
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.data.Data
import no.nordicsemi.android.ble.exception.BluetoothDisabledException
import no.nordicsemi.android.ble.exception.DeviceDisconnectedException
import no.nordicsemi.android.ble.exception.InvalidRequestException
import no.nordicsemi.android.ble.exception.RequestFailedException
import no.nordicsemi.android.ble.ktx.suspend

class SidewalkBleManager(
    context: Context,
    internal val logger: SidewalkLogging,
    private var writeCharacteristic: BluetoothGattCharacteristic? = null,
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null,
) : BleManager(context) {

    companion object {
        /**
         * Maps a request status to an accessory error; any status not listed becomes
         * CodedError302, carrying a Throwable that names the status.
         */
        private fun mapStatus(status: Int): AccessoryError = when (status) {
            -1 -> ErrorCode301.INSTANCE
            -5 -> AccessoryReadTimeoutError.INSTANCE
            -3 -> MissingCharacteristicError.INSTANCE
            else -> CodedError302(block = { Throwable("BluetoothError, status=$status") })
        }

        /**
         * An AccessoryError passes through unchanged, so errors thrown inside the try blocks below
         * are rethrown as they are rather than wrapped; any unlisted throwable falls back to
         * CodedError302 wrapping the original.
         */
        private fun mapError(error: Throwable): AccessoryError = when (error) {
            is AccessoryError -> error
            is RequestFailedException -> mapStatus(error.status)
            is DeviceDisconnectedException -> ErrorCode301.INSTANCE
            is BluetoothDisabledException -> ErrorCode326.INSTANCE
            is InvalidRequestException -> CodedError302(block = { error })
            else -> CodedError302(block = { error })
        }
    }

    /**
     * WARN and above go to the Sidewalk logger as ERROR and everything else as DEBUG, with a
     * prefix keeping the original level.
     */
    override fun log(priority: Int, message: String) {
        when {
            priority >= Log.WARN -> logger.log(SidewalkLogLevel.ERROR, "BLE ERROR: $message")
            priority == Log.INFO -> logger.log(SidewalkLogLevel.DEBUG, "BLE INFO: $message")
            else -> logger.log(SidewalkLogLevel.DEBUG, "BLE DEBUG: $message")
        }
    }

    /**
     * BleManager calls this after discovery; returning false when the service or either
     * characteristic is absent marks the device as unsupported, though the fields are assigned
     * either way.
     */
    override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
        val service = gatt.getService(BleConstants.SIDEWALK_SERVICE_UUID) ?: return false
        notifyCharacteristic =
            service.getCharacteristic(BleConstants.SECONDARY_CHARACTERISTIC_UUID)
        writeCharacteristic =
            service.getCharacteristic(BleConstants.PRIMARY_CHARACTERISTIC_UUID)
        return notifyCharacteristic != null &&
                (writeCharacteristic != null)
    }

    /**
     * Registers the callback that forwards notifications of the notify characteristic
     * to the receive channel.
     */
    override fun initialize() {
        // Relies on isRequiredServiceSupported having already set notifyCharacteristic.
        setNotificationCallback(notifyCharacteristic)
            .with { device, data ->
                onNotification(this@SidewalkBleManager, device, data)
            }
    }

    override fun onServicesInvalidated() {
        // Cancels queued requests before clearing the characteristics, so nothing still queued
        // runs against a stale handle.
        cancelQueue()
        notifyCharacteristic = null
        writeCharacteristic = null
    }

    fun isLinkReady(): Boolean = isReady && isConnected

    /**
     * Holds up to 128 notification payloads; onNotification uses trySend, so a payload arriving
     * while the buffer is full is not queued.
     */
    internal val receiveChannel = Channel<ByteArray>(128)

    /**
     * The connect request is retried up to 3 times with 1000 ms between tries, and the connect
     * timeout bounds the whole attempt; any failure surfaces as CodedError315 wrapping the cause.
     */
    suspend fun connectTo(device: BluetoothDevice): Unit {
        logger.log(SidewalkLogLevel.INFO, "Start connect ${device.address}")
        try {
            connect(device)
                .retry(3, 1000)
                .timeout(BleConstants.CONNECT_TIMEOUT_MS)
                .suspend()
        } catch (t: Throwable) {
            throw CodedError315(block = { t })
        }
    }

    suspend fun enableNotify() {
        val characteristic = notifyCharacteristic ?: throw MissingCharacteristicError.INSTANCE
        try {
            enableNotifications(characteristic).suspend()
        } catch (t: Throwable) {
            throw mapError(t)
        }
    }

    suspend fun sendBytes(bytes: ByteArray): Unit {
        if (!isLinkReady()) throw ErrorCode301.INSTANCE
        val characteristic = writeCharacteristic ?: throw MissingCharacteristicError.INSTANCE
        try {
            writeCharacteristic(characteristic, bytes, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                .suspend()
        } catch (t: Throwable) {
            throw mapError(t)
        }
    }

    /**
     * Waits for the next notification payload; on timeout it checks the link again, so a
     * disconnect during the wait reports ErrorCode301 instead of a read timeout.
     */
    suspend fun receiveData(): ByteArray {
        if (!isLinkReady()) throw ErrorCode301.INSTANCE
        notifyCharacteristic ?: throw MissingCharacteristicError.INSTANCE
        return try {
            withTimeoutOrNull(BleConstants.SCAN_TIMEOUT_MS) { receiveChannel.receive() }
        } catch (e: Throwable) {
            throw mapError(e)
        } ?: run {
            if (!isLinkReady()) throw ErrorCode301.INSTANCE
            throw AccessoryReadTimeoutError.INSTANCE
        }
    }

    suspend fun readRssiValue(): Int = readRssi().suspend()

    suspend fun sendHex(chunker: Chunker, hex: String) {
        // Takes two hex characters per byte, so "0aFF" becomes 0x0A and 0xFF (-1 as a signed
        // byte); an odd-length string leaves a one-character tail that is parsed as a single
        // digit.
        val bytes = hex.chunked(2).map { it.uppercase(Locale.ROOT).toInt(16).toByte() }.toByteArray()
        writeChunks(chunker, bytes)
    }

    /**
     * Created on first use by writeChunks or readFromAccessory.
     */
    private val clock = lazy { AtomicCounter() }

    // Int.MIN_VALUE as clockId means no write time is recorded.
    suspend fun writeChunks(chunker: Chunker, bytes: ByteArray, clockId: Int = Int.MIN_VALUE) {
        if (!isLinkReady()) throw ErrorCode301.INSTANCE
        try {
            val characteristic = writeCharacteristic ?: throw MissingCharacteristicError.INSTANCE
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            // Each chunk is written and awaited before the next one starts, so chunks go out in
            // the chunker's order.
            for (chunk in chunker.split(bytes)) {
                logger.log(SidewalkLogLevel.DEBUG, "Start writing ${chunk.size} bytes: ${chunk.joinToString("") { "%02x".format(it) }}")
                writeCharacteristic(characteristic, chunk, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE).suspend()
            }
            // Keeps the clock in whole seconds, so 12345 ms is stored as 12.
            if (clockId != Int.MIN_VALUE) {
                (CryptoHelper.elapsedRealtime() / 1000L)
                    .let { clock.value.setState(clockId, it) }
            }
        } catch (t: Throwable) {
            throw mapError(t)
        }
    }

    suspend fun readFromAccessory(chunker: Chunker, timeoutMs: Long?): ByteArray {
        if (!isLinkReady()) {
            // With the link down, a recorded clock id whose stored write time is at most 1 s
            // behind the current second is reported through ErrorCodeWithValue327; every other
            // case is ErrorCode301.
            clock.value.getCounter().let { clockId ->
                if (clockId != Int.MIN_VALUE) {
                    val lastWriteTime = clock.value.getSequence()
                    if (CryptoHelper.elapsedRealtime() / 1000L - lastWriteTime <= 1L)
                        throw ErrorCodeWithValue327(clockId)
                }
            }
            throw ErrorCode301.INSTANCE
        }
        notifyCharacteristic ?: throw MissingCharacteristicError.INSTANCE
        logger.log(SidewalkLogLevel.DEBUG, "Start reading from accessory.")
        return try {
            // The chunker decodes from a bit reader over receiveChannel; a null result counts as a
            // timeout if the link is still up and as a disconnect otherwise.
            val packets = chunker.decode(BitReader(ChannelByteSource(receiveChannel)), timeoutMs)
                ?: if (isLinkReady()) throw AccessoryReadTimeoutError.INSTANCE else throw ErrorCode301.INSTANCE
            val payload = packets.payload
            logger.log(SidewalkLogLevel.DEBUG, "Complete reading ${payload.size} bytes: ${payload.joinToString("") { "%02x".format(it) }}")
            payload
        } catch (t: Throwable) {
            throw mapError(t)
        }
    }

}

/**
 * Runs for each notification from the notify characteristic; a null value is logged and dropped.
 */
private fun onNotification(owner: SidewalkBleManager, device: BluetoothDevice, data: Data) {
    data.value?.let { msg ->
        owner.receiveChannel.trySend(msg)
    } ?: owner.logger.log(SidewalkLogLevel.INFO, "received data is null.")
}
