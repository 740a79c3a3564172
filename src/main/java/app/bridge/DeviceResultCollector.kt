/*
 * Converts each scanned device from an upstream flow into a success result for the downstream
 * collector.
 */
package app.bridge

import beacon.scan.ScannedDevice
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.flow.FlowCollector

class DeviceResultCollector(
    private val downstream: FlowCollector<SidewalkResult<*>>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Non-ScannedDevice values throw ClassCastException.
        val device = ScannedDevice.toSidewalkDevice(value as ScannedDevice)
        downstream.emit(SidewalkResult.Success(device))
    }
}
