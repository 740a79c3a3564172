/*
 * Receives BLE scan callbacks from the Nordic scanner library, turns each advertisement into a
 * DiscoveredDevice, and maps scan failure codes to ScanError values. Single results and batch
 * results both go through parseScanResult, which runs blocking on the callback thread, one result
 * at a time. Parsing checks the service UUID and manufacturer data, then reads a header byte and a
 * bit-packed payload in a fixed order from one BitReader. Any failure along the way is rethrown as
 * CodedError305, and an advertisement that fails is logged and dropped.
 */
package beacon.scan

import app.bridge.AndroidSidewalkLogger
import app.error.CodedError305
import app.error.PowerOptimizedScanUnsupportedError
import app.error.ScanAlreadyStartedError
import app.error.ScanError
import app.error.ScanInternalError
import app.error.ScanRegistrationError
import app.frame.BitReader
import app.frame.ByteArraySource
import app.util.HexByteFormatter
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.device.BeaconInfo
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.runBlocking
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanResult

/**
 * ScanCallback which receives BLE advertising data and parses it.
 * Three versions of the advertising format are accepted; any failure while
 * parsing is thrown as a CodedError305.
 *
 * Scanning failures are reported to onErrorFound as a ScanError.
 */
internal class BeaconScanCallback(
    private val logger: AndroidSidewalkLogger,
    private val onDeviceFound: (DiscoveredDevice) -> Unit,
    private val onErrorFound: (ScanError) -> Unit
) : ScanCallback() {

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        reportScanResult(result)
    }

    override fun onBatchScanResults(results: List<ScanResult>) {
        for (result in results) {
            reportScanResult(result)
        }
    }

    /**
     * Hands a parsed advertisement to onDeviceFound. One that doesn't parse is logged and dropped,
     * so it neither escapes the Bluetooth callback nor stops the results after it.
     */
    private fun reportScanResult(result: ScanResult) {
        try {
            // runBlocking lets this non-suspending callback call the suspend parser, and it holds
            // the callback thread until parsing returns or throws.
            onDeviceFound(runBlocking { parseScanResult(result) })
        } catch (e: CodedError305) {
            logger.log(SidewalkLogLevel.DEBUG, "Ignore advertisement, error=$e")
        }
    }

    override fun onScanFailed(errorCode: Int) {
        // Any code not listed here falls back to ScanInternalError.
        val error = when (errorCode) {
            SCAN_FAILED_ALREADY_STARTED -> ScanAlreadyStartedError.INSTANCE
            SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> ScanRegistrationError.INSTANCE
            SCAN_FAILED_INTERNAL_ERROR -> ScanInternalError.INSTANCE
            SCAN_FAILED_FEATURE_UNSUPPORTED -> PowerOptimizedScanUnsupportedError.INSTANCE
            else -> ScanInternalError.INSTANCE
        }
        logger.log(SidewalkLogLevel.ERROR, "Scan failed, error=$error")
        onErrorFound(error)
    }

    /**
     * Parses an advertisement ScanResult into a DiscoveredDevice.
     * See the documentation of this class for more details.
     */
    private suspend fun parseScanResult(result: ScanResult): DiscoveredDevice {
        try {
            val scanRecord = result.scanRecord ?: throw Throwable("Empty ScanRecord")

            // Service ID check
            val serviceId = scanRecord.serviceUuids?.get(0)?.let {
                ((it.uuid.mostSignificantBits shr 32) and 0xffffL).toInt()
            } ?: throw Throwable("No Service UUID")
            // The 16-bit ID is taken from bits 32 to 47 of the UUID's high half, and only the
            // first advertised UUID is checked; for 0000FE03-0000-1000-… the shift gives
            // 0x0000FE03 and the mask gives 0xFE03.
            if (serviceId != 0xFE03)
                throw Throwable("Invalid Service UUID: %04X".format(serviceId))

            // A record without data under manufacturer ID 369 is rejected.
            val data = scanRecord.manufacturerSpecificData?.get(369)
                ?: throw Throwable("No Manufacturer Specific Data")

            val source = ByteArraySource(data)
            // The reader consumes bytes from source, so source.position follows what the reader
            // has read.
            val bitReader = BitReader(source)

            // advertisementBytes is copied right after this read, so it holds every byte that
            // follows the header byte.
            val headerByte = bitReader.readUnsignedByte()
            // unread remainder of the source bytes
            val advertisementBytes = source.bytes.copyOfRange(source.position, source.bytes.size)

            val formatVersion = bitReader.readBits(3)
            // Both layouts use 4 bits after the version, which keeps later fields at the same
            // offsets: 2+2 bits for versions 0 and 1, and a 4-bit sequence number for version 2,
            // which has no battery field and so reports Unknown.
            val (batteryLevelCode, deviceMode) = when (formatVersion) {
                0, 1 -> Pair(bitReader.readBits(2), bitReader.readBits(2))
                2 -> Pair(BeaconInfo.BatteryLevel.Unknown.ordinal, bitReader.readBits(4))
                else -> throw Throwable("Invalid Advertisement Format Version")
            }

            // result is not used
            bitReader.readBit()

            // These fields come after the 3+4+1 bits above and fill one byte: 2 bits of frame
            // indicator, 2 reserved bits and 4 bits of ID type.
            val frameIndicator = bitReader.readBits(2)
            val reservedBits = bitReader.readBits(2)
            val beaconRawIdType = bitReader.readBits(4)
            val beaconEncryptedPayload = bitReader.readBytes(5)

            // Each byte is formatted by HexByteFormatter and the results are joined with no
            // separator.
            val hex = beaconEncryptedPayload.joinToString("", transform = HexByteFormatter)

            val apId: String?
            val rawId: String?
            if (frameIndicator == 2) {
                // Only frame indicator 2 with ID type 1 carries the extra 4 APID bytes and 6 raw ID
                // bytes; every other case leaves both values null.
                if (beaconRawIdType == 1) {
                    apId = String(bitReader.readBytes(4), StandardCharsets.US_ASCII)
                    // A non-ASCII byte decodes to a character outside this class, so it fails the
                    // check.
                    if (!apId.matches(Regex("[0-9a-zA-Z]*")))
                        throw Throwable("Invalid APID found in Raw Beacon from the device")
                    rawId = bitReader.readBytes(6).joinToString("", transform = HexByteFormatter)
                } else {
                    rawId = null
                    apId = null
                }
            } else {
                rawId = null
                apId = null
            }

            // parse all data into a DiscoveredDevice
            return DiscoveredDevice(
                result.device.name ?: scanRecord.deviceName ?: "",
                result.device,
                BeaconAdvertisement(
                    TransportLabel(formatVersion),
                    headerByte,
                    batteryLevelCode,
                    deviceMode,
                    reservedBits,
                    frameIndicator,
                    hex,
                    advertisementBytes,
                    apId,
                    rawId
                ),
                result.rssi
            )
        } catch (e: Throwable) {
            // Every Throwable raised above, including the plain ones thrown for bad input, reaches
            // callers as CodedError305.
            throw CodedError305 { e }
        }
    }
}
