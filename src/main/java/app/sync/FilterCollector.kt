/*
 * The filter stage of ForwardingFlow: passes on the scanned devices (ScannedDevice) among the
 * values of the scan's channel flow, and drops the rest.
 */
package app.sync

import beacon.scan.ScannedDevice
import kotlinx.coroutines.flow.FlowCollector

internal class FilterCollector(private val downstream: FlowCollector<ScannedDevice>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is ScannedDevice) downstream.emit(value)
    }
}
