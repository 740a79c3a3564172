/*
 * Runs one Bluetooth LE scan through Nordic's compat scanner as a flow: every advertisement that
 * parses is a found device, a scan failure is a ScanError. Before scanning it checks what a scan
 * needs (Bluetooth on, the fine location permission, the GPS and network location providers) and
 * throws the matching ScanError. Collecting starts the scan; cancelling stops it.
 */
package beacon.scan

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import app.bridge.AndroidSidewalkLogger
import app.error.BluetoothPoweredOffError
import app.error.GpsDisabledError
import app.error.LocationPermissionError
import app.error.NetworkLocationDisabledError
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanSettings

internal class BleScanner(
    private val context: Context,
    private val logger: AndroidSidewalkLogger,
) {
    fun scan(filter: ScanFilter, settings: ScanSettings): Flow<Result<DiscoveredDevice>> = callbackFlow {
        checkScanPreconditions()
        val callback = BeaconScanCallback(
            logger,
            { trySend(Result.success(it)) },
            { trySend(Result.failure(it)) },
        )
        val scanner = BluetoothLeScannerCompat.getScanner()
        scanner.startScan(listOf(filter), settings, callback)
        awaitClose { scanner.stopScan(callback) }
    }

    private fun checkScanPreconditions() {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter?.isEnabled != true) throw BluetoothPoweredOffError.INSTANCE
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw LocationPermissionError.INSTANCE
        }
        val locationManager = context.getSystemService(LocationManager::class.java)
        if (locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) != true) throw GpsDisabledError.INSTANCE
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) throw NetworkLocationDisabledError.INSTANCE
    }
}
