/*
 * Carries TimeSyncManager.fetchCloudTime's payload bytes and timestamp across a suspension;
 * resuming saves the outcome, sets label's sign bit and calls fetchCloudTime again with a zero
 * size and this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.timesync

import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Suspension state of [TimeSyncManager.fetchCloudTime]. */
class TimestampContinuation(
    val owner: TimeSyncManager,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    var service: TimeSyncManager? = null

    var payload: ByteArray? = null

    var timestamp: Long = 0

    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.fetchCloudTime(
            payloadSize = 0L,
            continuation = this
        )
    }
}
