/*
 * Holds a device's advertised beacon state as two enums, its operating mode and battery level,
 * each with a Reserved entry.
 */
package com.amazon.sidewalk.device

/**
 * Beacon-specific information pertaining to a device.
 */
class BeaconInfo(
    val deviceMode: DeviceMode,
    val batteryLevel: BatteryLevel
) {
    enum class DeviceMode {
        Normal,
        OOBE,
        ConnectionRequest,
        WifiReconfiguration,
        Reserved
    }

    enum class BatteryLevel {
        Critical,
        Low,
        Normal,
        Reserved,
        Unknown
    }
}
