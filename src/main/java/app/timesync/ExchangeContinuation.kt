/*
 * Holds the suspension state of TimeSyncManager.sendAslMessage, keeping only the resumed result
 * and label; invokeSuspend records the result, sets label's sign bit and re-enters sendAslMessage
 * with itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.timesync

import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Suspension state of [TimeSyncManager.sendAslMessage]. */
class ExchangeContinuation(
    val owner: TimeSyncManager,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    var service: TimeSyncManager? = null

    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.sendAslMessage(
            state = null,
            key = 0L,
            timeout = null,
            continuation = this
        )
    }
}
