/*
 * The first scan stage: turns each outcome the scanner reports, a found device or a scan error,
 * into the SidewalkResult the next stage unwraps.
 */
package beacon.scan

import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.flow.FlowCollector

internal class MappingCollector(
    private val downstream: FlowCollector<SidewalkResult<DiscoveredDevice>>,
) : FlowCollector<Result<DiscoveredDevice>> {
    override suspend fun emit(value: Result<DiscoveredDevice>) {
        downstream.emit(value.fold({ SidewalkResult.Success(it) }, { SidewalkResult.Failure(it) }))
    }
}
