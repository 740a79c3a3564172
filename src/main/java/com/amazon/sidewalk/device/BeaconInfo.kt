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
        Reserved;

        /** Only a device out of box is not registered yet. */
        internal fun requiresRegistration(): Boolean = this == OOBE
    }

    enum class BatteryLevel {
        Critical,
        Low,
        Normal,
        Reserved,
        Unknown
    }
}
