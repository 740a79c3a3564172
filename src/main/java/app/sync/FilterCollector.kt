/*
 * The filter stage of ForwardingFlow: passes on the scanned devices (ConfigSpec) among the values
 * of the scan's channel flow, and drops the rest.
 */
package app.sync

import beacon.scan.ConfigSpec
import kotlinx.coroutines.flow.FlowCollector

internal class FilterCollector(private val downstream: FlowCollector<ConfigSpec>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is ConfigSpec) downstream.emit(value)
    }
}
