/*
 * Opens and runs a BLE downlink session with one peripheral device that is identified by a
 * transaction ID. The companion object builds a session in a fixed order: resolve auth material,
 * find the peripheral, enable notifications, read device info to get the chunking codec, and
 * initialize the accessory. If any step after the peripheral is found fails, it disconnects before
 * rethrowing. A built session sends chunked messages, collects frames with a timeout, and decodes
 * encrypted responses into a device ID and a scan-mode code. Each device operation except
 * disconnect first checks the live BLE connection and throws ErrorCode301 when it is down.
 */
package app.gateway

import android.content.Context
import app.bridge.AndroidSidewalkLogger
import app.error.ErrorCode301
import app.error.ProvisioningError
import app.solnenex.decodeBlocking
import app.solnenex.FlexCodec
import app.frame.ByteArraySource
import app.state.SidewalkBleConnector
import app.stream.Chunker
import app.sync.DownlinkAction
import app.norveto.BaseType
import app.norveto.SidewalkAuthRepository
import app.norveto.TxId
import app.util.HexByteFormatter
import app.util.execute
import beacon.DeviceFilter
import beacon.scan.ScannedDevice
import beacon.scan.ScanMode
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import no.nordicsemi.android.ble.ktx.suspend

class DownlinkSession internal constructor(
    val peripheralDevice: ScannedDevice,
    private val bleConnector: SidewalkBleConnector,
    private val amaCodec: Chunker,
    private val flexCodec: FlexCodec,
    private val txId: String,
    private val logger: SidewalkLogging
) {

    /**
     * Read from the BLE manager on every access rather than cached, so it reflects a connection
     * that dropped after the session was built.
     */
    val isReady: Boolean
        get() = bleConnector.bleManager.isConnected

    /**
     * Downlink data (in plaintext) to the connected peripheral device.
     *
     * @param messages List of encoded downlink messages to be transmitted.
     * @throws ErrorCode301 if the accessory is not connected.
     */
    suspend fun send(messages: List<ByteArray>) {
        if (isReady) {
            // A new action is built for each call, reusing the codec that the handshake obtained
            // from readDeviceInfo.
            val job = DownlinkAction(bleConnector, messages, logger, amaCodec)
            job.execute()
        } else {
            throw ErrorCode301.INSTANCE
        }
    }

    /**
     * Collects frames from the connected peripheral device, with a 30 second timeout.
     *
     * @throws ErrorCode301 if the accessory is not connected.
     */
    suspend fun receive() =
        if (isReady) {
            // The timeout is in milliseconds, which gives the 30 seconds named in the doc.
            bleConnector.bleManager.readFromAccessory(amaCodec, 30_000L)
        } else {
            throw ErrorCode301.INSTANCE
        }

    /**
     * Disconnects the BLE connection to the peripheral device.
     */
    suspend fun disconnect() {
        bleConnector.bleManager.disconnect().suspend()
    }

    /**
     * Parses the encrypted downlink (DL) response buffer from the connected peripheral device.
     *
     * @param buffer Encrypted DL data received from the peripheral device.
     * @return A [Pair] containing:
     *  - The resolved `txId` (device identifier from the response, or this session's txId as fallback),
     *  - An integer code for the parsed [ScanMode], or the flags of the peripheral's beacon.
     */
    suspend fun parseResponse(buffer: ByteArray): Pair<String, Int> {
        // The codec reads the frame's header, which travels in clear; later lookups use fixed
        // indices into it.
        val tlvFormat = flexCodec.readHeader(
            source = ByteArraySource(buffer),
            decrypt = true
        )

        // Any failure, such as a missing entry at index 16, falls back to the session's own txId
        // instead of failing the parse; each byte is formatted separately and the pieces are
        // joined with no separator.
        val responseTxId = runCatching {
            val deviceId = tlvFormat[16].data
            deviceId.joinToString("", transform = HexByteFormatter)
        }.getOrDefault(txId)

        // The mode is the value of FLEX_KEY_RX_WINDOW_INTERVAL (key 36). Every failure here yields
        // the flags of the peripheral's beacon: a missing entry, a decode error, or a raw value
        // with no matching ScanMode code, since first throws when nothing matches.
        val mode = runCatching {
            val rawMode = tlvFormat[36].data.decodeBlocking()

            val scanMode = ScanMode.values().first { it.code == rawMode }
            when (scanMode) {
                ScanMode.UNSUPPORTED -> 0

                // These codes depend on enum declaration order; the trailing note implies
                // HIGH_INTERVAL has ordinal 1, so reordering ScanMode silently changes the
                // returned codes.
                ScanMode.HIGH_INTERVAL,
                ScanMode.HIGH_OFFSET_50MS,
                ScanMode.HIGH_OFFSET_100MS,
                ScanMode.HIGH_OFFSET_200MS,
                ScanMode.HIGH_OFFSET_400MS,
                ScanMode.HIGH_OFFSET_600MS -> scanMode.ordinal // 1..6

                // Following the same note, these constants sit at ordinals 7..12, so
                // BALANCED_INTERVAL at 7 becomes 7 + 25 = 32.
                ScanMode.BALANCED_INTERVAL,
                ScanMode.BALANCED_OFFSET_50MS,
                ScanMode.BALANCED_OFFSET_100MS,
                ScanMode.BALANCED_OFFSET_200MS,
                ScanMode.BALANCED_OFFSET_400MS,
                ScanMode.BALANCED_OFFSET_600MS -> scanMode.ordinal + 25 // 32..37

                // The when must cover every constant, so a new ScanMode value needs its own branch
                // here before this compiles.
                ScanMode.LOW_INTERVAL -> 38
            }
        }.getOrElse { peripheralDevice.rawBeacon.flags }

        return responseTxId to mode
    }

    internal companion object HandshakeEstablisher {

        /**
         * Establishes a BLE session with a peripheral device for downlink communication preparation.
         *
         * It sequentially executes:
         * - Resolving the authentication material for the given transaction ID.
         * - Scanning for and connecting to the peripheral device.
         * - Enabling notifications from the peripheral.
         * - Reading device information.
         * - Initializing the accessory.
         *
         * On a handshake failure the BLE connection is disconnected before the error is rethrown.
         *
         * @param bleConnector A utility for BLE operations with the peripheral.
         * @param txId The transaction ID used for authentication and filtering devices.
         * @param authProvider Provides authentication material for accessing the device.
         * @param context The Android context used for system resources.
         * @param logger A logging utility to capture debug and error messages.
         * @return A [DownlinkSession] instance representing the established session.
         */
        suspend fun establishSession(
            bleConnector: SidewalkBleConnector,
            txId: String,
            authProvider: SidewalkAuthRepository,
            context: Context,
            logger: AndroidSidewalkLogger
        ): DownlinkSession {
            // Retrieve provisioning data for the peripheral device
            val txIdEntry = try {
                // Only ProvisioningError is logged before being rethrown; any other exception from
                // the lookup propagates without a log entry.
                authProvider.resolveDevice(TxId(txId, BaseType.TIME_BASE))
            } catch (error: ProvisioningError) {
                logger.log(SidewalkLogLevel.ERROR, "No auth material found by txId=$txId")
                throw error
            }

            // Connect to the peripheral device
            val peripheral = try {
                // The device is matched by the reference stored in the auth entry. A failure here
                // is logged and rethrown without calling disconnect, unlike failures in the steps
                // below.
                bleConnector.connectProfile(
                    DeviceFilter(txIdEntry.deviceRef),
                )
            } catch (error: Throwable) {
                logger.log(SidewalkLogLevel.ERROR, "Failed to establish BLE connection with $txId for downlink.")
                throw error
            }

            // The three BLE steps run strictly in sequence. Any exception from them, or from
            // building the codec, reaches the catch below, which disconnects before rethrowing.
            try {
                // Enable notifications on the peripheral device
                bleConnector.enableNotifications()

                // Read device information to obtain the AMA codec
                val amaCodec = bleConnector.readDeviceInfo()

                // Initialize accessory
                bleConnector.initializeAccessory()

                // Initialize flex codec for downlink data
                val flexCodec = FlexCodec(context.applicationContext, authProvider, logger)

                // The flex codec gets the application context rather than the passed context, so
                // the session does not keep a reference to a shorter-lived one.
                return DownlinkSession(
                    peripheral,
                    bleConnector,
                    amaCodec,
                    flexCodec,
                    txId,
                    logger
                )
            } catch (error: Throwable) {
                logger.log(SidewalkLogLevel.ERROR, "Failed to complete handshake with $txId for downlink.")
                logger.log(SidewalkLogLevel.DEBUG, "[DEBUG] Disconnect BLE connection.")
                // The handshake tears down through the connector's disconnect, while a built
                // session's disconnect goes through bleManager.disconnect.
                bleConnector.disconnect()
                throw error
            }
        }
    }
}
