/*
 * Stores the suspension state of TimeSyncManager.sendFlexMessage as just a result and a label;
 * resuming saves the result, ORs Int.MIN_VALUE into label and calls sendFlexMessage again with
 * this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.timesync

import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Suspension state of [TimeSyncManager.sendFlexMessage]. */
class KeyExchangeContinuation(
    val owner: TimeSyncManager,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    var service: TimeSyncManager? = null

    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.sendFlexMessage(
            state = null,
            key = 0L,
            timeout = null,
            continuation = this
        )
    }
}
