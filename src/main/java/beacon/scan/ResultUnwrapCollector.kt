/*
 * Turns a stream of SidewalkResult values into bare devices, and the first Failure ends collection
 * by throwing its exception.
 */
package beacon.scan

import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.flow.FlowCollector

/**
 * Unpack the successful values and rethrow the failures
 */
internal class ResultUnwrapCollector(
    private val downstream: FlowCollector<DiscoveredDevice>,
) : FlowCollector<SidewalkResult<DiscoveredDevice>> {
    override suspend fun emit(result: SidewalkResult<DiscoveredDevice>) =
        when (result) {
            is SidewalkResult.Success -> {
                downstream.emit(result.value)
            }
            is SidewalkResult.Failure -> {
                // A Failure whose exception is null surfaces as a NullPointerException from the !!
                // operator.
                throw result.exception!!
            }
        }
}
