/*
 * The mapping stage of MappedFlow: hands each scanned device to the gateway pass's downlinkMessage
 * and passes on what it gives.
 */
package app.sync

import beacon.scan.ScannedDevice
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceFetchCollector(
    private val downstream: FlowCollector<GatewayAction.DeviceDownlinks>,
    private val mapper: GatewayAction,
) : FlowCollector<ScannedDevice> {
    override suspend fun emit(value: ScannedDevice) {
        downstream.emit(with(mapper) { value.downlinkMessage() })
    }
}
