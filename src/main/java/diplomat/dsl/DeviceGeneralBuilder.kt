/*
 * Holds mutable defaults for a device general section, which configureGeneral reads after its
 * block runs. Serial and model numbers stay null unless they are set.
 */
package diplomat.dsl

class DeviceGeneralBuilder(
    deviceId: String,
) {
    var version = "1.0"
    var eventType = "Sidewalk.reportBeaconEvent"
    var serialNumber: String? = null

    var modelNumber: String? = null


    var protocol = "BLE"
}
