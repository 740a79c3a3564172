/*
 * Holds partnerId and version defaults, 0 and "3.1", that an applyData block can override.
 */
package diplomat.dsl

class DeviceDataBuilder(
    applicationId: Int,
    rssi: Int,
    payload: String,
    val timestamp: Long?,
) {
    var partnerId: Int = 0
    var version = "3.1"

}
