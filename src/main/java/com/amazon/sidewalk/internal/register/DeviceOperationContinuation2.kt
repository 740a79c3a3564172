/*
 * Holds the state of SidewalkRegistrar.provisionDevice while it is suspended: device id, name,
 * attribute map, the DeviceOperation being run and the API client. When the awaited work
 * completes, invokeSuspend stores the outcome and re-enters provisionDevice.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.amazon.sidewalk.internal.register

import com.amazon.sidewalk.internal.api.SidewalkApiClient
import com.amazon.sidewalk.internal.api.register.DeviceOperation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// State of a suspended SidewalkRegistrar.provisionDevice call; the sign bit of stateBits flags a resumed call.
internal class DeviceOperationContinuation2(
    val owner: SidewalkRegistrar,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var manager: SidewalkRegistrar? = null
    var deviceId: String? = null
    var name: String? = null
    var attributes: Map<*, *>? = null
    var operation: DeviceOperation? = null
    var session: SidewalkApiClient? = null
    var result: Result<Any?>? = null
    var stateBits: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        stateBits = stateBits or Int.MIN_VALUE
        // All four arguments are null, so provisionDevice must read its operation and session from
        // the fields here.
        return owner.provisionDevice(null, null, null, null, this)
    }
}
