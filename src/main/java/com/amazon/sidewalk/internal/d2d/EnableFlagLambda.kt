/*
 * Sets the session's coverageTestLock to true and emits nothing to the collector.
 */
package com.amazon.sidewalk.internal.d2d

import kotlinx.coroutines.flow.FlowCollector

class EnableFlagLambda(val owner: D2dSession) : suspend (FlowCollector<Any?>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>) {
        this.owner.coverageTestLock.set(true)
    }
}
