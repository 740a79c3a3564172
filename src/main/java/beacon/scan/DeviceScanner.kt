/*
 * Starts a Bluetooth LE scan for advertisements carrying the Sidewalk service UUID. Its results
 * are chained through unwrapping, auth material resolution, filtering and de-duplication. The
 * scanner exposes its authMaterialsSyncer and logger internally, and the stage collectors read
 * these through the scanner reference they receive.
 */
package beacon.scan

import android.content.Context
import android.os.ParcelUuid
import app.bridge.AndroidSidewalkLogger
import app.norveto.SidewalkAuthRepository
import app.util.BleConstants
import com.amazon.sidewalk.SidewalkLogLevel
import kotlinx.coroutines.flow.first
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanSettings

/**
 * Scan for devices within range that match the filters
 */
class DeviceScanner internal constructor(
    context: Context,
    internal val authMaterialsSyncer: SidewalkAuthRepository,
    internal val logger: AndroidSidewalkLogger,
) {
    private val bleScanner = BleScanner(context, logger)

    /**
     * Create a [DistinctFlow] of Sidewalk devices
     */
    fun startScan(
        nameFilter: String = "",
        endpointIdFilter: String = "",
        smsnFilter: String = "",
        filterType: FilterType = FilterType.MATCH_ALL,
        lowLatency: Boolean = false,
        rethrowRequestError: Boolean = false,
    ): DistinctFlow {
        // A report delay of 0 delivers each result as it arrives instead of batching, and low
        // latency trades battery for faster discovery.
        val scanSettings =
            ScanSettings
                .Builder()
                .setScanMode(if (lowLatency) ScanSettings.SCAN_MODE_LOW_LATENCY else ScanSettings.SCAN_MODE_BALANCED)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                .setReportDelay(0)
                .build()

        // A fresh set is created on each call, so de-duplication restarts with every scan.
        val seenDevices = LinkedHashSet<ScannedDevice>()
        // The device name goes into the hardware filter only for MATCH_ALL. Under any other type a
        // device may match by endpoint id or SMSN alone, and a name filter would drop it before it
        // reached the software filter.
        val builder =
            if (filterType == FilterType.MATCH_ALL) {
                ScanFilter.Builder().apply {
                    if (nameFilter.isNotEmpty()) {
                        setDeviceName(nameFilter)
                    }
                    setServiceUuid(ParcelUuid(BleConstants.SIDEWALK_SERVICE_UUID))
                }
            } else {
                ScanFilter
                    .Builder()
                    .setServiceUuid(ParcelUuid(BleConstants.SIDEWALK_SERVICE_UUID))
            }

        logger.log(SidewalkLogLevel.INFO, "Start scan with nameFilter=$nameFilter, endpointIdFilter=$endpointIdFilter, smsnFilter=$smsnFilter")

        // The stages run in this order, so filtering sees only devices whose auth materials
        // resolved.
        val scanResults = MappingFlow(bleScanner.scan(builder.build(), scanSettings))
        val devices = ResultUnwrapFlow(scanResults)
        val peripherals = AuthMaterialSyncFlow(devices, this, rethrowRequestError)
        val matchingPeripherals =
            DeviceFilterFlow(peripherals, this, nameFilter, endpointIdFilter, smsnFilter, filterType)
        return DistinctFlow(matchingPeripherals, seenDevices)
    }

    /**
     * The first device the scan finds; the caller bounds the wait.
     */
    suspend fun scanOnce(
        nameFilter: String = "",
        endpointIdFilter: String = "",
        smsnFilter: String = "",
        filterType: FilterType = FilterType.MATCH_ALL,
    ): ScannedDevice = startScan(nameFilter, endpointIdFilter, smsnFilter, filterType).first()
}
