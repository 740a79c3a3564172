/*
 * Converts a throwable caught in a register flow into a failure result: logs it under the service
 * name with a "register" tag, maps it to an SDK error, then emits it once.
 */
package app.bridge

import app.util.logException
import app.util.toSidewalkError
import com.amazon.sidewalk.result.RegisterResult
import kotlinx.coroutines.flow.FlowCollector

/** Catch-block converter for a register flow: routes the throwable through [logException] and emits a [RegisterResult.Failure]. */
internal class RegisterErrorEmitter(private val session: SidewalkClient) {
    suspend fun emit(collector: FlowCollector<RegisterResult>, cause: Throwable) {
        val sdkError = cause.logException(session.logger, SidewalkClient.serviceName, "register").toSidewalkError()
        collector.emit(RegisterResult.Failure(sdkError))
    }
}
