/*
 * Converts each scanned device from an upstream flow into a success result for the downstream
 * collector.
 */
package app.bridge

import beacon.scan.ConfigSpec
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.flow.FlowCollector

class DeviceResultCollector(
    private val downstream: FlowCollector<SidewalkResult<*>>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Non-ConfigSpec values throw ClassCastException.
        val device = ConfigSpec.toSidewalkDevice(value as ConfigSpec)
        downstream.emit(SidewalkResult.Success(device))
    }
}
