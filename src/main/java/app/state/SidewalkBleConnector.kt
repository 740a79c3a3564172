/*
 * Drives one BLE session with an accessory through a single SidewalkBleManager. It finds the
 * device by endpoint ID or SMSN, connects to it, enables notifications and reads a response that
 * is parsed into a Chunker. It then writes two fixed byte messages, sends session data using that
 * Chunker, and disconnects. The usual order is connectProfile, enableNotifications, readDeviceInfo
 * and initializeAccessory, then sendSessionData or readMessage, then disconnect. Each step maps
 * its failures to its own error type, so a caller can tell which step failed.
 */
package app.state

import android.content.Context
import app.error.AccessoryError
import app.error.CodedError302
import app.error.CodedError303
import app.error.CodedError315
import app.error.ReadDeviceFeaturesError
import app.error.UnexpectedOperationError
import app.error.ReadDeviceInfoError
import app.error.ErrorCode314
import app.error.ScanError
import app.error.TransportParsingError
import app.error.EnableNotificationError
import app.error.BleConnectionError
import app.error.WriteDeviceFeaturesError
import app.error.WriteDeviceInfoError
import app.error.MtuParseError
import app.frame.BitReader
import app.frame.ByteArraySource
import app.stream.Chunker
import app.stream.RangeSearch
import app.util.BleConstants
import app.util.HexByteFormatter
import app.util.toAccessoryError
import beacon.AuthMaterialFetcher
import beacon.DeviceFilter
import beacon.DiscoveredBeacon
import beacon.Refreshable
import beacon.scan.FilterType
import beacon.scan.ScannedDevice
import beacon.scan.DeviceScanner
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import no.nordicsemi.android.ble.ktx.suspend

class SidewalkBleConnector(
    context: Context,
    val peripheralScanner: DeviceScanner,
    val logger: SidewalkLogging
) {
    /**
     * Every method below goes through this one manager, so all calls share one link.
     */
    internal val bleManager: SidewalkBleManager = SidewalkBleManager(context, logger, null, null)

    /**
     * Reads link readiness on each access; nothing is cached here.
     */
    val isConnected: Boolean
        get() = bleManager.isLinkReady()

    /**
     * Scans for a device with an ID that matches the [endpointId] or [smsn].
     *
     * @param deviceName The name of the device to scan for.
     * @param endpointId The endpoint ID of the device to scan for.
     * @param smsn The SMSN of the device to scan for.
     * @param filterType Whether the device must match all of the given filters or one of them.
     * @param scanTimeout The maximum time to wait for the scan to complete.
     * @return The [ScannedDevice] of the discovered device.
     * @throws CodedError302 If no endpoint ID or SMSN is provided, or the scan fails.
     * @throws CodedError303 If the scanner reports a [ScanError].
     */
    suspend fun scanForDevice(
        deviceName: String = "",
        endpointId: String = "",
        smsn: String = "",
        filterType: FilterType = FilterType.MATCH_ALL,
        scanTimeout: Long = BleConstants.SCAN_TIMEOUT_MS
    ): ScannedDevice {
        // A device name alone is not enough: with both IDs empty the call fails before any scan
        // starts.
        if (endpointId.isEmpty() && smsn.isEmpty()) {
            throw CodedError302 { IllegalArgumentException("No endpoint ID or SMSN provided for device scanning.") }
        }
        // The timeout error thrown below is raised inside this try, so it goes through the same
        // mapping in the catch as scanner failures.
        try {
            // Stop the scanner (internally) after scan timeout (milliseconds).
            return withTimeoutOrNull(scanTimeout) {
                peripheralScanner.scanOnce(
                    nameFilter = deviceName,
                    endpointIdFilter = endpointId,
                    smsnFilter = smsn,
                    filterType = filterType
                )
            }
            // A null result means the scan timed out.
                ?: throw ErrorCode314.INSTANCE
        } catch (ex: Throwable) {
            // AccessoryError is rethrown as is.
            if (ex is AccessoryError) {
                // AccessoryError instances pass through unchanged, so they are not wrapped a
                // second time by the branches below.
                throw ex
            }
            // Scanner failures become CodedError303, and every other throwable becomes
            // CodedError302 on the next branch.
            if (ex is ScanError) {
                throw CodedError303 { ex }
            }
            throw CodedError302 { ex }
        }
    }

    /**
     * A DiscoveredBeacon already carries device info, so a direct connect is tried first without
     * scanning. Only CodedError315 from that attempt falls back to scanning; any other error goes
     * to the outer catch.
     */
    suspend fun connectProfile(refreshable: Refreshable): ScannedDevice {
        try {
            logger.log(SidewalkLogLevel.DEBUG, "Establish BLE connection, profile=$refreshable")
            if (refreshable is DiscoveredBeacon) {
                try {
                    // The returned ScannedDevice is both the connect target and the result, so no
                    // scan is needed on this path.
                    val deviceInfo = refreshable.toScannedDevice()
                    bleManager.connectTo(deviceInfo.device)
                    return deviceInfo
                } catch (e: CodedError315) {
                    logger.log(SidewalkLogLevel.INFO, "Connect to $refreshable failed, error $e. Re-scan and re-connect it.")
                }
            }
            // Reached for profiles that are not beacons, and for beacons whose direct connect
            // failed with CodedError315.
            return connectWithRetry(refreshable)
        } catch (ex: Throwable) {
            // Every failure, including the mapped scan errors, is converted with toAccessoryError
            // and wrapped in BleConnectionError.
            throw BleConnectionError { ex.toAccessoryError() }
        }
    }

    /**
     * Makes at most two scan-and-connect attempts. Only ErrorCode314 or CodedError315 from the
     * first attempt lead to a retry. An error from the second attempt propagates unchanged.
     */
    suspend fun connectWithRetry(refreshable: Refreshable): ScannedDevice {
        // Scans for the profile's device and connects to it.
        val scanAndConnectOnce: suspend (Refreshable) -> ScannedDevice = { profile ->
            val config = scanAndConnect(profile)
            bleManager.connectTo(config.device)
            config
        }
        try {
            return scanAndConnectOnce(refreshable)
        } catch (e: Throwable) {
            // Don't retry for other errors.
            if (e !is ErrorCode314 && e !is CodedError315) {
                throw e
            }

            logger.log(SidewalkLogLevel.DEBUG, "Retry scan and connect for $refreshable because of error=$e")
            // Pauses one second (1000 ms) before the single retry.
            delay(1000)
            return scanAndConnectOnce(refreshable)
        }
    }

    suspend fun enableNotifications() {
        try {
            logger.log(SidewalkLogLevel.DEBUG, "Enable notification for read characteristic.")
            // Must come before readDeviceInfo, which expects the response that arrives after
            // notifications are enabled.
            bleManager.enableNotify()
        } catch (ex: Throwable) {
            throw EnableNotificationError { ex.toAccessoryError() }
        }
    }

    /**
     * Reads the accessory's response after enabling notifications and parses it into a [Chunker].
     */
    suspend fun readDeviceInfo(): Chunker {
        try {
            val response = bleManager.receiveData()

            logger.log(
                SidewalkLogLevel.DEBUG,
                "Read response after enabling notification: ${response.joinToString("", transform = HexByteFormatter)}."
            )

            // The search returns a pair whose first and second values become the Chunker's two
            // constructor arguments.
            val rangeInfo =
                RangeSearch.search(BitReader(ByteArraySource(response)))

            return Chunker(rangeInfo.first, rangeInfo.second)
        } catch (ex: Throwable) {
            // Unlike the other steps, the error is wrapped directly, without toAccessoryError:
            // parsing errors become MtuParseError and everything else becomes
            // UnexpectedOperationError.
            when (ex) {
                is TransportParsingError -> {
                    throw MtuParseError { ex }
                }
                else -> {
                    throw UnexpectedOperationError { ex }
                }
            }
        }
    }

    /**
     * Runs write, read, write, read in strict order, each with its own error type. The two
     * responses are only logged and never checked.
     */
    suspend fun initializeAccessory() {
        // Write device information.
        try {
            logger.log(SidewalkLogLevel.DEBUG, "Write device information (0000000002020814) to accessory.")
            // The hex string is split into two-character pairs and each pair is parsed in base 16,
            // so the 16 characters yield 8 bytes, the last pair "14" becoming byte 0x14.
            bleManager.sendBytes(
                "0000000002020814".chunked(2).map { it.uppercase(Locale.ROOT).toInt(16).toByte() }.toByteArray()
            )
        } catch (ex: Throwable) {
            throw WriteDeviceInfoError { ex.toAccessoryError() }
        }
        try {
            // Wait for read of device information.
            val deviceInfoResponse = bleManager.receiveData()

            logger.log(
                SidewalkLogLevel.DEBUG,
                "Read response of device information: ${deviceInfoResponse.joinToString("", transform = HexByteFormatter)}."
            )
        } catch (ex: Throwable) {
            // A failure or timeout while waiting for the first response is reported as
            // ReadDeviceInfoError, apart from the write failure above.
            throw ReadDeviceInfoError { ex.toAccessoryError() }
        }

        // Write device's features.
        try {
            logger.log(SidewalkLogLevel.DEBUG, "Write device features (000000000202081C) to accessory.")
            // Same conversion as the first write; here the last pair "1C" becomes byte 0x1C.
            bleManager.sendBytes(
                "000000000202081C".chunked(2).map { it.uppercase(Locale.ROOT).toInt(16).toByte() }.toByteArray()
            )
        } catch (ex: Throwable) {
            throw WriteDeviceFeaturesError { ex.toAccessoryError() }
        }
        try {
            // Wait for read of device's features.
            val deviceFeatureResponse = bleManager.receiveData()
            logger.log(
                SidewalkLogLevel.DEBUG,
                "Read response of device features: ${deviceFeatureResponse.joinToString("", transform = HexByteFormatter)}."
            )
        } catch (ex: Throwable) {
            throw ReadDeviceFeaturesError { ex.toAccessoryError() }
        }
    }

    suspend fun scanAndConnect(profile: Refreshable): ScannedDevice {
        // The when has no else branch, so these three cases cover every Refreshable. Only
        // AuthMaterialFetcher is matched by SMSN; the other two are matched by endpoint ID.
        return when (profile) {
            is DeviceFilter -> scanForDevice(endpointId = profile.endpointIdFilter)
            is AuthMaterialFetcher -> scanForDevice(smsn = profile.smsnFilter)
            is DiscoveredBeacon -> scanForDevice(endpointId = profile.endpointId)
        }
    }

    suspend fun sendSessionData(chunker: Chunker, sessionData: String) {
        // Errors from sending are not mapped here and reach the caller as the manager throws them.
        bleManager.sendHex(chunker, sessionData)
    }

    suspend fun disconnect() {
        // Does nothing when the link is not ready. Errors during disconnect are logged and
        // swallowed, so teardown does not fail the caller.
        if (bleManager.isLinkReady()) {
            try {
                logger.log(SidewalkLogLevel.INFO, "Stop BLE connection.")
                bleManager.disconnect().suspend()
            } catch (e: Throwable) {
                logger.log(SidewalkLogLevel.INFO, "Ignore the error when disconnecting BLE link, error=$e")
            }
        }
    }

    suspend fun readMessage(chunker: Chunker): ByteArray {
        // Returns the bytes the manager reads, using the Chunker from readDeviceInfo. Errors are
        // not wrapped here.
        return bleManager.readFromAccessory(chunker, null)
    }
}
