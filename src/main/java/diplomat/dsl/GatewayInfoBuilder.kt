/*
 * Builds the general section and the optional location of one gateway info entry for
 * DataBuilder.addGatewayInfo.
 */
package diplomat.dsl

import com.amazon.sidewalk.internal.api.halo.Diplomat
import kotlin.properties.Delegates

internal class GatewayInfoBuilder() {
    var general: Diplomat.Body.Data.GatewayInfo.General by Delegates.notNull()
    var location: Diplomat.Body.Data.GatewayInfo.Location? = null

    fun configureGeneral(deviceId: String, block: GatewayGeneralBuilder.() -> Unit) {
        val builder = GatewayGeneralBuilder(deviceId)
        builder.block()
        // version and deviceType are vals in GatewayGeneralBuilder, so they are always "1.0"
        // and null. Only type can be changed by the block.
        general = Diplomat.Body.Data.GatewayInfo.General(
            version = builder.version,
            type = builder.type,
            deviceId = deviceId,
            deviceType = builder.deviceType,
        )
    }
}
