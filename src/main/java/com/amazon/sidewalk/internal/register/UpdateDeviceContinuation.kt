/*
 * Keeps the state of SidewalkRegistrar.fetchApplicationDeviceId across a suspension, including the
 * registrar, device id, name, attribute map and API client. When the awaited call returns,
 * invokeSuspend stores it and calls fetchApplicationDeviceId again.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.amazon.sidewalk.internal.register

import com.amazon.sidewalk.internal.api.SidewalkApiClient
import kotlin.coroutines.jvm.internal.ContinuationImpl

// State of a suspended SidewalkRegistrar.fetchApplicationDeviceId call; the sign bit of stateBits flags a resumed call.
internal class UpdateDeviceContinuation(
    val owner: SidewalkRegistrar,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var manager: SidewalkRegistrar? = null
    var deviceId: String? = null
    var name: String? = null
    var attributes: Map<*, *>? = null
    var response: SidewalkApiClient? = null
    var result: Result<Any?>? = null
    var stateBits: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        stateBits = stateBits or Int.MIN_VALUE
        // With all three arguments null, the method depends on the fields above to continue where
        // it stopped.
        return owner.fetchApplicationDeviceId(null, null, null, this)
    }
}
