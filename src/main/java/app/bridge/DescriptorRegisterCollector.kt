/*
 * Wraps a FlowCollector so that each RegisterResult goes through logRegisterResult with the
 * owner's logger, the service name and the "descriptor:" prefix. The value returned by
 * logRegisterResult is then emitted downstream.
 */
package app.bridge

import app.util.logRegisterResult
import com.amazon.sidewalk.result.RegisterResult
import kotlinx.coroutines.flow.FlowCollector

class DescriptorRegisterCollector(
    private val collector: FlowCollector<RegisterResult>,
    private val owner: SidewalkClient,
) : FlowCollector<RegisterResult> {

    override suspend fun emit(value: RegisterResult) {
        collector.emit(
                value.logRegisterResult(
                    owner.logger,
                    SidewalkClient.serviceName,
                    "descriptor:"
                )
        )
    }
}
