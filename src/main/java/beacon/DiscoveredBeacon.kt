/*
 * Holds one scanned beacon's name, endpointId, signal strength, Bluetooth device, advertisement
 * and auth material.
 */
package beacon

import android.bluetooth.BluetoothDevice
import app.norveto.AuthMaterial
import beacon.scan.BeaconAdvertisement
import beacon.scan.ScannedDevice

class DiscoveredBeacon(
    val name: String,
    val endpointId: String,
    val rssi: Int,
    val bluetoothDevice: BluetoothDevice,
    val rawBeacon: BeaconAdvertisement,
    val authMaterial: AuthMaterial
) : Refreshable {
    /**
     * Returns the stored endpointId as it is, with no lookup.
     */
    override suspend fun resolveEndpointId(): String {
        return endpointId
    }

    /**
     * Copies every field except endpointId, in this order, into a ScannedDevice.
     */
    fun toScannedDevice(): ScannedDevice {
        return ScannedDevice(name, rssi, bluetoothDevice, rawBeacon, authMaterial)
    }
}
