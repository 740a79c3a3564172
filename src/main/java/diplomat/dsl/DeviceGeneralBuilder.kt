/*
 * Holds mutable defaults for a device general section, which configureGeneral reads after its
 * block runs. Its instance and event stay null unless they are set.
 */
package diplomat.dsl

class DeviceGeneralBuilder(
    deviceId: String,
) {
    var version = "1.0"
    var eventType = "Sidewalk.reportBeaconEvent"
    var instance: String? = null

    var event: String? = null


    var protocol = "BLE"
}
