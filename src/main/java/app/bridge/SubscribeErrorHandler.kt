/*
 * Emits one failure result downstream for each subscription error.
 */
package app.bridge

import app.util.logResult
import app.util.logException
import app.util.toSidewalkError
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.flow.FlowCollector

internal class SubscribeErrorHandler(
    private val owner: SidewalkConnectionImpl
) {
    suspend operator fun invoke(collector: FlowCollector<SidewalkResult<*>>, error: Throwable) {
        val tag = SidewalkConnectionImpl.TAG
        // The throwable passes through logException before toSidewalkError builds the failure.
        // Both logging calls use the SidewalkConnection tag and the subscribe label.
        collector.emit(SidewalkResult.Failure(error.logException(owner.logger, tag, "subscribe").toSidewalkError()).logResult(owner.logger, tag, "subscribe"))
    }
}
