/*
 * Carries TimeSyncManager.buildTimeSyncResponse's packet and payload across a suspension; on
 * resume it stores the outcome, sets the sign bit of label and calls buildTimeSyncResponse again
 * with a null state.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.timesync

import app.solnenex.Packet
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Suspension state of [TimeSyncManager.buildTimeSyncResponse]. */
class AuthContinuation(
    val owner: TimeSyncManager,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    var state: Any? = null

    var packet: Packet? = null

    var payload: ByteArray? = null

    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.buildTimeSyncResponse(
            state = null,
            continuation = this
        )
    }
}
