/*
 * Runs as a suspend function over a scope and feeds each record of the flow to the processor, for
 * a bounded time.
 */
package com.amazon.sidewalk.internal.d2d.coverage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.withTimeoutOrNull

internal class TimedCollectLambda(
    private val timeoutSeconds: Int,
    private val flow: Flow<CoverageRecord>,
    private val coverageProcessor: CoverageProcessor
) : suspend (CoroutineScope) -> Unit {

    // Collects the flow into the processor until the timeout (in seconds) runs out.
    override suspend fun invoke(scope: CoroutineScope) {
        // Seconds become milliseconds, so 5 gives 5000. When time runs out the result is null
        // rather than an exception, so the call returns normally.
        withTimeoutOrNull(timeoutSeconds * 1000L) {
            flow.cancellable().collect { coverageProcessor.processMessage(it) }
        }
    }
}
