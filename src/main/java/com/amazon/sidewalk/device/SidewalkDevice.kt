/*
 * Describes one discovered Sidewalk-capable BLE device from its advertisement: name, address,
 * endpoint ID, SMSN, signal strength and beacon details. It also keeps the Android
 * BluetoothDevice, raw beacon and auth material for internal use. It acts as its own
 * SidewalkDeviceDescriptor and can print a multi-line debug summary.
 */
package com.amazon.sidewalk.device

import android.bluetooth.BluetoothDevice
import beacon.scan.BeaconAdvertisement
import app.norveto.AuthMaterial
import kotlin.text.trimMargin

/**
 * Represents a Sidewalk capable device.
 */
class SidewalkDevice(
    /**
     * Returns the raw BLE device name advertised by the device.
     */
    val name: String,
    /**
     * Returns the device address.
     */
    val address: String,
    /**
     * Returns the decoded endpoint ID.
     */
    val endpointId: String,
    val truncatedSmsn: String,
    val fullSmsn: String?,
    val rssi: Int,
    /**
     * Beacon-specific properties.
     */
    val beaconInfo: BeaconInfo,
    /**
     * The APID associated with the device, if any.
     */
    val apId: String?,

    val macAddress: String?,

    internal val bluetoothDevice: BluetoothDevice,
    internal val rawBeacon: BeaconAdvertisement,
    internal val authMaterial: AuthMaterial
) : SidewalkDeviceDescriptor {
    override val nameFilter: String = name
    /**
     * Both filters are fixed from name and endpointId at construction, so a device matches
     * descriptors built from its own advertised values.
     */
    override val endpointIdFilter: String = endpointId

    // only a subset of data of the device
    internal fun debugString(): String {
        // Renders each beacon element as two lowercase hex digits with no separator, so bytes 0x0A
        // and 0xFF give "0aff".
        val byteString: String = rawBeacon.specificPayload.joinToString("") { byte -> "%02x".format(byte) }

        // trimMargin drops everything up to and including each leading '|', leaving one unindented
        // field per line; the quote marks before name and after authMaterial are printed
        // literally.
        return """
            |"SidewalkDevice name=$name
            |address=$address
            |endpointId=$endpointId
            |authMaterial=$authMaterial"
            |deviceMode=${beaconInfo.deviceMode}
            |batteryLevel=${beaconInfo.batteryLevel}
            |rawBeacon=$byteString
            |apid=$apId
            |macAddress=$macAddress
        """.trimMargin()
    }
}
