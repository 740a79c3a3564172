/*
 * Turns untyped flow values into coverage-test results. Each value is cast to
 * SidewalkCoverageTestEvent, logged at INFO and then emitted downstream wrapped in
 * SidewalkResult.Success.
 */
package com.amazon.sidewalk.internal.d2d

import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.flow.FlowCollector

class CoverageEventCollector(
    val collector: FlowCollector<Any?>,
    val owner: D2dSession
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A value of any other type throws ClassCastException before anything is logged or
        // emitted.
        val event = value as SidewalkCoverageTestEvent
        val logger = this.owner.logger
        logger.log(
            SidewalkLogLevel.INFO,
            "Coverage Test: Post event: $event"
        )
        collector.emit(SidewalkResult.Success(event))
    }
}
