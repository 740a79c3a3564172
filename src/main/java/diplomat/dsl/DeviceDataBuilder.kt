/*
 * Holds flags and version defaults, 0 and "3.1", that an applyData block can override.
 */
package diplomat.dsl

class DeviceDataBuilder(
    type: Int,
    dataVersion: Int,
    payload: String,
    val timestamp: Long?,
) {
    var flags: Int = 0
    var version = "3.1"

}
