/*
 * Saves the state of SidewalkRegistrar.executeDeviceOperation over a suspension: device id, name,
 * operation and API client. invokeSuspend records the outcome and calls that method again on
 * manager.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.amazon.sidewalk.internal.register

import com.amazon.sidewalk.internal.api.SidewalkApiClient
import kotlin.coroutines.jvm.internal.ContinuationImpl

// State of a suspended SidewalkRegistrar.executeDeviceOperation call; the sign bit of stateBits flags a resumed call.
internal class DeviceSessionContinuation(
    val manager: SidewalkRegistrar,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var registrar: SidewalkRegistrar? = null
    var deviceId: Any? = null
    var name: Any? = null
    var operation: Any? = null
    var session: SidewalkApiClient? = null
    var result: Result<Any?>? = null
    var stateBits: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        stateBits = stateBits or Int.MIN_VALUE
        // Nulls are passed, so executeDeviceOperation must recover its inputs from the fields
        // here.
        return manager.executeDeviceOperation(null, null, null, this)
    }
}
