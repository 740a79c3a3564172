/*
 * Filters discovered peripherals against a name, an endpoint id and an SMSN before passing them
 * on. MATCH_ALL requires all three checks to pass, an empty filter counting as a match, while any
 * other filter type needs one given filter that matches. Devices that fail are dropped silently
 * after the debug log.
 */
package beacon.scan

import app.util.matchesAnyIgnoreCase
import com.amazon.sidewalk.SidewalkLogLevel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collect devices that match the filters before emitting them downstream
 */
internal class DeviceFilterCollector(
    private val downstream: FlowCollector<ScannedDevice>,
    private val scanner: DeviceScanner,
    private val nameFilter: String,
    private val endpointIdFilter: String,
    private val smsnFilter: String,
    private val filterType: FilterType,
) : FlowCollector<ScannedDevice> {
    override suspend fun emit(device: ScannedDevice) {
        scanner.logger.log(SidewalkLogLevel.DEBUG, "Founded peripheral device=$device")

        // The name check is case-sensitive, while the endpoint id check below ignores case.
        val nameMatch = nameFilter.isEmpty() || nameFilter == device.name
        val endpointIdMatch = endpointIdFilter.isEmpty() || endpointIdFilter.equals(device.endpointId, ignoreCase = true)
        // Both the primary and the alternate SMSN are tried, skipping whichever is null.
        val smsnMatch =
            smsnFilter.isEmpty() ||
                matchesAnyIgnoreCase(
                    smsnFilter,
                    listOfNotNull(device.smsn, device.fullSmsn),
                )
        val matches =
            when (filterType) {
                FilterType.MATCH_ALL ->
                    nameMatch && endpointIdMatch && smsnMatch
                else ->
                    (nameFilter.isNotEmpty() && nameMatch) || (endpointIdFilter.isNotEmpty() && endpointIdMatch) ||
                        (smsnFilter.isNotEmpty() && smsnMatch)
            }

        if (!matches) return
        downstream.emit(device)
    }
}
