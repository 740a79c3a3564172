/*
 * Holds the state of SidewalkRegistrar.updateDevice across a suspension: device id, name,
 * attributes, the DeviceOperation, the API client and a forced flag. Once the awaited work
 * completes, invokeSuspend records the outcome and calls updateDevice again with itself as the
 * continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.amazon.sidewalk.internal.register

import com.amazon.sidewalk.internal.api.SidewalkApiClient
import com.amazon.sidewalk.internal.api.register.DeviceOperation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// State of a suspended SidewalkRegistrar.updateDevice call; the sign bit of stateBits flags a resumed call.
internal class ResumeOperationContinuation(
    val owner: SidewalkRegistrar,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var manager: Any? = null
    var deviceId: String? = null
    var name: String? = null
    var attributes: Any? = null
    var operation: DeviceOperation? = null
    var session: SidewalkApiClient? = null
    var forced: Boolean = false
    var result: Result<Any?>? = null
    var stateBits: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        stateBits = stateBits or Int.MIN_VALUE
        // Four null arguments, so updateDevice must take its inputs, including forced, from the
        // fields saved here.
        return owner.updateDevice(null, null, null, null, this)
    }
}
