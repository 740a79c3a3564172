/*
 * Holds a scanned device and its raw beacon before auth materials are resolved.
 */
package beacon.scan

import android.bluetooth.BluetoothDevice

public class DiscoveredDevice(
    public val name: String,
    public val bluetoothDevice: BluetoothDevice,
    public val rawBeacon: BeaconAdvertisement,
    public val rssi: Int,
)
