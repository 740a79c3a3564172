/*
 * Logs a throwable from a register flow under the service name and a "register" tag, maps the
 * logged result to an SDK error, and emits it as a single failure to the given collector.
 */
package app.bridge

import app.util.logException
import app.util.toSidewalkError
import com.amazon.sidewalk.result.RegisterResult
import kotlinx.coroutines.flow.FlowCollector

/** Catch-block converter for a register flow: routes the throwable through [logException] and emits a [RegisterResult.Failure]. */
internal class RegisterFailureEmitter(private val session: SidewalkClient) {
    suspend fun emit(collector: FlowCollector<RegisterResult>, cause: Throwable) {
        val sdkError = cause.logException(session.logger, SidewalkClient.serviceName, "register").toSidewalkError()
        collector.emit(RegisterResult.Failure(sdkError))
    }
}
