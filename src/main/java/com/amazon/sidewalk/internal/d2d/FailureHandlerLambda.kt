/*
 * Handles a coverage-test failure. If the key was rejected or has expired, the stored key for the
 * session's endpointId is removed first. The error is then emitted as SidewalkResult.Failure and
 * logged at INFO.
 */
package com.amazon.sidewalk.internal.d2d

import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.result.SidewalkResult
import errors.KeyExpiredException
import errors.KeyRejectedException
import kotlinx.coroutines.flow.FlowCollector
import app.util.toSidewalkError

class FailureHandlerLambda(val owner: D2dSession) : suspend (FlowCollector<Any?>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>, error: Throwable) {
        val failure: Throwable = error
        try {
            if (error is KeyRejectedException || error is KeyExpiredException) {
                this.owner.keyManager.removeStored(this.owner.endpointId)
            }
        } catch (t: Throwable) {
            val logger = this.owner.logger
            logger.log(
                SidewalkLogLevel.DEBUG,
                "Coverage Test: purge key failed"
            )
        }
        // toSidewalkError runs twice, once for this emission and once for the log text.
        collector.emit(SidewalkResult.Failure(failure.toSidewalkError()))
        val logger3 = this.owner.logger
        logger3.log(
            SidewalkLogLevel.INFO,
            "Coverage Test: Post failure event: ${failure.toSidewalkError()}"
        )
    }
}
