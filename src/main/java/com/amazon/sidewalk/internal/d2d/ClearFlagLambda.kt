/*
 * Sets the session's coverageTestLock back to false when the coverage flow completes, normally,
 * with an error or cancelled, and emits nothing to the collector.
 */
package com.amazon.sidewalk.internal.d2d

import kotlinx.coroutines.flow.FlowCollector

internal class ClearFlagLambda(val owner: DeviceSession) : suspend (FlowCollector<*>, Throwable?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<*>, error: Throwable?) {
        this.owner.coverageTestLock.set(false)
    }
}
