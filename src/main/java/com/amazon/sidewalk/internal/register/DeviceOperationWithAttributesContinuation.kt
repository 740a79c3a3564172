/*
 * Keeps the state of SidewalkRegistrar.registerWithSecureConnect across a suspension, including
 * the payload, device id, name, attribute map, DeviceOperation and API client. Once the awaited
 * step finishes, invokeSuspend records the outcome and re-enters registerWithSecureConnect.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.amazon.sidewalk.internal.register

import com.amazon.sidewalk.internal.api.SidewalkApiClient
import com.amazon.sidewalk.internal.api.register.DeviceOperation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// State of a suspended SidewalkRegistrar.registerWithSecureConnect call; the sign bit of stateBits flags a resumed call.
internal class DeviceOperationWithAttributesContinuation(
    val owner: SidewalkRegistrar,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var manager: Any? = null
    var payload: Any? = null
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
        // Five null arguments, so registerWithSecureConnect must restore its payload and other
        // inputs from this object.
        return owner.registerWithSecureConnect(null, null, null, null, null, this)
    }
}
