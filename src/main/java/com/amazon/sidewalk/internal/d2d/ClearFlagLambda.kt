/*
 * Sets the session's coverageTestLock back to false for any throwable and emits nothing to the
 * collector.
 */
package com.amazon.sidewalk.internal.d2d

import kotlinx.coroutines.flow.FlowCollector

class ClearFlagLambda(val owner: D2dSession) : suspend (FlowCollector<Any?>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>, error: Throwable) {
        this.owner.coverageTestLock.set(false)
    }
}
