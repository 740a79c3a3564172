/*
 * Drops repeated peripherals, using a caller-supplied set so that successive emits share one
 * record of what has passed.
 */
package beacon.scan

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emit each peripheral only the first time it is seen
 */
internal class DedupCollector(
    private val downstream: FlowCollector<ScannedDevice>,
    private val seenDevices: MutableSet<ScannedDevice>,
) : FlowCollector<ScannedDevice> {
    override suspend fun emit(device: ScannedDevice) {
        // Membership uses ScannedDevice equality, so a device already emitted is not sent
        // again.
        val seen = seenDevices.contains(device)
        seenDevices.add(device)
        if (!seen) {
            downstream.emit(device)
        }
    }
}
