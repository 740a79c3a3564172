/*
 * Holds gateway general defaults, where only type can be reassigned by a block.
 */
package diplomat.dsl

class GatewayGeneralBuilder(
    deviceId: String,
) {
    val version = "1.0"
    var type = "halo_gateway_mobile_app"
    val deviceType: String? = null
}
