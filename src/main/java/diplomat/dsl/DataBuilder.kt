/*
 * Kotlin DSL helpers that gather gateway and device entries for a Diplomat body's data section.
 * Each lambda runs against its own fresh sub-builder, and the finished entries are appended to
 * this builder's lists in call order.
 */
package diplomat.dsl

import com.amazon.sidewalk.internal.api.halo.Diplomat

internal class DataBuilder {
    val gatewayInfo = mutableListOf<Diplomat.Body.Data.GatewayInfo>()
    val deviceInfo = mutableListOf<Diplomat.Body.Data.DeviceInfo>()

    fun addGatewayInfo(vararg lambdas: GatewayInfoBuilder.() -> Unit) {
        lambdas.forEach {
            val builder = GatewayInfoBuilder()
            it(builder)
            // Reading builder.general throws IllegalStateException unless the lambda called
            // configureGeneral. The data field is always null; the location is the lambda's.
            gatewayInfo.add(Diplomat.Body.Data.GatewayInfo(builder.general, null, builder.location))
        }
    }

    /**
     * Returns a copy of every device info collected so far, including entries from earlier calls.
     */
    fun buildDeviceInfos(vararg lambdas: DeviceInfoBuilder.() -> Unit): List<Diplomat.Body.Data.DeviceInfo> {
        lambdas.forEach {
            val builder = DeviceInfoBuilder()
            it(builder)
            deviceInfo.add(Diplomat.Body.Data.DeviceInfo(builder.general, builder.data))
        }
        return deviceInfo.toList()
    }

}
