/*
 * Builds the general section of one gateway info entry for DataBuilder.addGatewayInfo.
 */
package diplomat.dsl

import com.amazon.sidewalk.internal.api.halo.Diplomat
import kotlin.properties.Delegates

class GatewayInfoBuilder() {
    var general: Diplomat.Body.Data.GatewayInfo.General by Delegates.notNull()

    fun configureGeneral(deviceId: String, block: GatewayGeneralBuilder.() -> Unit) {
        val builder = GatewayGeneralBuilder(deviceId)
        builder.block()
        // version and firmwareVersion are vals in GatewayGeneralBuilder, so they are always "1.0"
        // and null. Only type can be changed by the block.
        general = Diplomat.Body.Data.GatewayInfo.General(
            version = builder.version,
            type = builder.type,
            sidewalkId = deviceId,
            firmwareVersion = builder.firmwareVersion,
        )
    }
}
