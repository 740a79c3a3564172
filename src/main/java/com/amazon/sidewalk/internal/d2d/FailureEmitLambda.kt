/*
 * Emits the captured error to the given collector as a SidewalkResult.Failure, converted with
 * toSidewalkError.
 */
package com.amazon.sidewalk.internal.d2d

import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.flow.FlowCollector
import app.util.toSidewalkError

class FailureEmitLambda(val error: Throwable) {
    suspend fun invoke(collector: FlowCollector<Any?>) {
        collector.emit(SidewalkResult.Failure(error.toSidewalkError()))
    }
}
