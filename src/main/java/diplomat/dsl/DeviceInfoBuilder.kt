/*
 * Collects the general and data sections of one device entry for DataBuilder. configureGeneral
 * fills the general section from a DeviceGeneralBuilder, and the applyData extension fills the
 * data section from a DeviceDataBuilder. Both sections must be set before DataBuilder reads them.
 */
package diplomat.dsl

import com.amazon.sidewalk.internal.api.halo.Diplomat
import kotlin.properties.Delegates

internal class DeviceInfoBuilder {
    /**
     * Both properties are Delegates.notNull, so reading one before it is assigned throws
     * IllegalStateException.
     */
    var general: Diplomat.Body.Data.DeviceInfo.General by Delegates.notNull()
    var data: Diplomat.Body.Data.DeviceInfo.DeviceData by Delegates.notNull()

    fun configureGeneral(deviceId: String, block: DeviceGeneralBuilder.() -> Unit) {
        val builder = DeviceGeneralBuilder(deviceId)
        builder.block()
        // deviceId comes from the argument, not the sub-builder. protocol is "BLE" unless the
        // block changes it.
        general = Diplomat.Body.Data.DeviceInfo.General(
            version = builder.version,
            eventType = builder.eventType,
            instance = builder.instance,
            event = builder.event,
            deviceId = deviceId,
            protocol = builder.protocol
        )
    }
}

internal fun DeviceInfoBuilder.applyData(
    applicationId: Int,
    rssi: Int,
    payload: String,
    block: DeviceDataBuilder.() -> Unit
){
    // Timestamp is a constructor val set to null, so DeviceData.discoveryTimestamp is always null
    // on this path.
    // The payload goes into data unchanged.
    val deviceDataBuilder = DeviceDataBuilder(applicationId, rssi, payload, timestamp = null)
    deviceDataBuilder.block()
    data = Diplomat.Body.Data.DeviceInfo.DeviceData(
        rssi = rssi,
        applicationId = applicationId,
        discoveryTimestamp = deviceDataBuilder.timestamp,
        partnerId = deviceDataBuilder.partnerId,
        ama = Diplomat.Body.Data.DeviceInfo.DeviceData.Ama(
            version = deviceDataBuilder.version
        ),
        payload = payload,
    )
}
