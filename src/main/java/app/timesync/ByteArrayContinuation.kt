/*
 * Keeps the state of TimeSyncManager.buildFlexRequest across a suspension, including the input and
 * output byte arrays with an offset and length. On resume, invokeSuspend records the result, marks
 * label with the sign bit and re-enters buildFlexRequest.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.timesync

import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Suspension state of [TimeSyncManager.buildFlexRequest]. */
class ByteArrayContinuation(
    val owner: TimeSyncManager,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    var service: TimeSyncManager? = null

    var input: ByteArray? = null

    var output: ByteArray? = null

    var offset: Int = 0

    var length: Int = 0

    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        // Every parameter but the continuation is null or zero; the arrays, offset and length live
        // in this object's fields.
        return owner.buildFlexRequest(
            sessionGuid = null,
            publicKey = null,
            token = null,
            index = 0,
            payloadSize = 0,
            timestamp = 0L,
            continuation = this
        )
    }
}
