/*
 * Forwards each untyped value to the wrapped collector after casting it to PingPongLog. A null or
 * another type throws.
 */
package com.amazon.sidewalk.internal.d2d.coverage

import kotlinx.coroutines.flow.FlowCollector

class PingPongLogCollector(collector: FlowCollector<PingPongLog>) : FlowCollector<Any?> {
    private val collector = collector

    override suspend fun emit(value: Any?) {
        collector.emit(value as PingPongLog)
    }
}
