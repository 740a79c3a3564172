/*
 * Holds TimeSyncManager.syncTime's timeout, registration, deregister strategy and Chunker session
 * while it is suspended, with label recording the step to continue from. Resuming stores the
 * outcome and restarts syncTime with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.timesync

import app.stream.Chunker
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.internal.register.l_2
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Suspension state of [TimeSyncManager.syncTime]. */
class ReleaseContinuation(
    val owner: TimeSyncManager,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    var state: Any? = null

    var timeout: Long = 0

    var service: TimeSyncManager? = null

    var registration: l_2? = null

    var strategy: DeregisterStrategy? = null

    var session: Chunker? = null

    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Keeps the step number in the low bits, e.g. label 2 becomes -2147483646.
        label = label or Int.MIN_VALUE
        // Only the continuation argument carries information; every other argument is null.
        return owner.syncTime(
            registration = null,
            strategy = null,
            session = null,
            key = null,
            continuation = this
        )
    }
}
