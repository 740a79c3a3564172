/*
 * One scanned Sidewalk device as the scan emits it and connecting reads it: its advertised name,
 * signal strength, Bluetooth device, decoded beacon and the auth material it resolved to. The
 * endpoint id and both SMSNs come from the auth material. Two scans of the same advertisement
 * compare equal whatever their signal strength, so de-duplication keeps one of them.
 */
package beacon.scan

import android.bluetooth.BluetoothDevice
import app.norveto.AuthMaterial
import com.amazon.sidewalk.device.BeaconInfo
import com.amazon.sidewalk.device.SidewalkDevice
import java.util.Objects

class ScannedDevice(
    val name: String,
    val rssi: Int,
    val device: BluetoothDevice,
    val rawBeacon: BeaconAdvertisement,
    val authMaterial: AuthMaterial,
) {
    val endpointId: String
        get() = authMaterial.deviceRef

    val smsn: String
        get() = authMaterial.truncatedSmsn

    val fullSmsn: String?
        get() = authMaterial.fullSmsn

    val status: BeaconInfo.DeviceMode
        get() = rawBeacon.status

    override fun equals(other: Any?): Boolean =
        other is ScannedDevice && other.name == name && other.device == device &&
            other.rawBeacon == rawBeacon && other.authMaterial == authMaterial

    override fun hashCode(): Int = Objects.hash(name, device, rawBeacon, authMaterial)

    companion object {
        /**
         * The public form of a scanned device; the beacon's deviceMode and batteryLevel codes give its
         * device mode and battery level.
         */
        fun toSidewalkDevice(device: ScannedDevice): SidewalkDevice = with(device) {
            SidewalkDevice(
                name,
                this.device.address,
                endpointId,
                smsn,
                fullSmsn,
                rssi,
                BeaconInfo(
                    status,
                    BeaconInfo.BatteryLevel.values().getOrElse(rawBeacon.batteryLevel) { BeaconInfo.BatteryLevel.Unknown },
                ),
                rawBeacon.apId,
                rawBeacon.rawId,
                this.device,
                rawBeacon,
                authMaterial,
            )
        }
    }
}
