/*
 * Holds the saved state of TimeSyncManager.syncEndNodeTime across a suspension and restarts that
 * method on resume, with label recording the step to continue from.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.timesync

import app.stream.Chunker
import beacon.scan.ConfigSpec
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.internal.register.l_2
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Suspension state of [TimeSyncManager.syncEndNodeTime]. */
class RegisterContinuation(
    val owner: TimeSyncManager,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    var state: l_2? = null

    var timeout: Long = 0

    var service: TimeSyncManager? = null

    var request: ConfigSpec? = null

    var strategy: DeregisterStrategy? = null

    var session: Chunker? = null

    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // ORing in Int.MIN_VALUE sets the sign bit and keeps the step bits, e.g. label 1 becomes
        // -2147483647.
        label = label or Int.MIN_VALUE
        // Only the continuation argument carries information; every other argument is null or
        // zero.
        return owner.syncEndNodeTime(
            state = null,
            key = null,
            timeout = 0L,
            service = null,
            request = null,
            continuation = this
        )
    }
}
