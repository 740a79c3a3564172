/*
 * Handles a coverage-test failure. If the key was rejected or has expired, the stored key for the
 * session's endpointId is removed first. The error is then emitted as SidewalkResult.Failure and
 * logged at INFO.
 */
package com.amazon.sidewalk.internal.d2d

import app.error.ErrorCodeWithValue327
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.flow.FlowCollector
import app.util.toSidewalkError

internal class FailureHandlerLambda(val owner: DeviceSession) :
    suspend (FlowCollector<SidewalkResult<SidewalkCoverageTestEvent>>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<SidewalkResult<SidewalkCoverageTestEvent>>, error: Throwable) {
        try {
            if (error is ErrorCodeWithValue327) {
                this.owner.keyManager.removeStored(this.owner.endpointId)
            }
        } catch (t: Throwable) {
            this.owner.logger.log(
                SidewalkLogLevel.DEBUG,
                "Coverage Test: purge key failed"
            )
        }
        // toSidewalkError runs twice, once for this emission and once for the log text.
        collector.emit(SidewalkResult.Failure(error.toSidewalkError()))
        this.owner.logger.log(
            SidewalkLogLevel.INFO,
            "Coverage Test: Post failure event: ${error.toSidewalkError()}"
        )
    }
}
