/*
 * Keeps the saved state of TimeSyncManager.syncGatewayTime while it is suspended; on resume,
 * invokeSuspend stores the result, sets label's sign bit and calls that method again with this
 * object as its continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.timesync

import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Suspension state of [TimeSyncManager.syncGatewayTime]. */
class DelayedContinuation(
    val owner: TimeSyncManager,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    var state: Any? = null

    var key: String? = null

    var timeout: Long = 0

    var service: TimeSyncManager? = null

    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.syncGatewayTime(
            key = 0L,
            parser = null,
            continuation = this
        )
    }
}
