/*
 * Passes each untyped value on to a SidewalkMessage collector, and any value of another type
 * throws ClassCastException.
 */
package com.amazon.sidewalk.internal.d2d

import com.amazon.sidewalk.message.SidewalkMessage
import kotlinx.coroutines.flow.FlowCollector

class MessageCollector(val collector: FlowCollector<SidewalkMessage>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit(value as SidewalkMessage)
    }
}
