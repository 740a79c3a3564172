/*
 * Collects one Diplomat body's routing ids and its data section for DiplomatBuilder.addBody. The
 * ids default to null, but data has no default.
 */
package diplomat.dsl

import com.amazon.sidewalk.internal.api.halo.Diplomat
import kotlin.properties.Delegates

internal class BodyBuilder {
    var target: String? = null
    var type: String? = null
    var correlationId: String? = null
    /**
     * addBody reads this property, so configureData must run inside the body lambda or an
     * IllegalStateException is thrown.
     */
    var data: Diplomat.Body.Data by Delegates.notNull()

    fun configureData(block: DataBuilder.() -> Unit) {
        val builder = DataBuilder()
        builder.block()
        data = Diplomat.Body.Data(
            gatewayInfo = builder.gatewayInfo,
            deviceInfo = builder.deviceInfo
        )
    }

}
