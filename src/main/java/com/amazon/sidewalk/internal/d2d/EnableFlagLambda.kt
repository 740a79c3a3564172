/*
 * Sets the session's coverageTestLock to true and emits nothing to the collector.
 */
package com.amazon.sidewalk.internal.d2d

import kotlinx.coroutines.flow.FlowCollector

internal class EnableFlagLambda(val owner: DeviceSession) : suspend (FlowCollector<*>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<*>) {
        this.owner.coverageTestLock.set(true)
    }
}
