/*
 * Wraps each upstream value, cast to SidewalkMessage, in a success result for the downstream
 * collector. Other types throw ClassCastException.
 */
package app.bridge

import com.amazon.sidewalk.message.SidewalkMessage
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.flow.FlowCollector

class MessageResultCollector(
    private val downstream: FlowCollector<SidewalkResult<*>>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        downstream.emit(SidewalkResult.Success(value as SidewalkMessage))
    }
}
