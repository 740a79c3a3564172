/*
 * Wraps a ProducerScope as a suspending callback that sends each record into its channel.
 */
package com.amazon.sidewalk.internal.d2d.coverage

import kotlinx.coroutines.channels.ProducerScope

internal class ProducerSendLambda(private val scope: ProducerScope<CoverageRecord>): suspend (CoverageRecord) -> Unit {

    override suspend fun invoke(coverage: CoverageRecord) {
        scope.send(coverage)
    }
}
