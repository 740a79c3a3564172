/*
 * Holds the state of SidewalkRegistrar.fetchHaloMap while it waits: the registrar, device id,
 * DeviceOperation and API client. The constructor's manager is the object whose fetchHaloMap is
 * re-entered when the awaited call completes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.amazon.sidewalk.internal.register

import com.amazon.sidewalk.internal.api.SidewalkApiClient
import com.amazon.sidewalk.internal.api.register.DeviceOperation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// State of a suspended SidewalkRegistrar.fetchHaloMap call; the sign bit of stateBits flags a resumed call.
internal class DeviceOperationByIdContinuation(
    val manager: SidewalkRegistrar,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var registrar: SidewalkRegistrar? = null
    var deviceId: String? = null
    var operation: DeviceOperation? = null
    var session: SidewalkApiClient? = null
    var result: Result<Any?>? = null
    var stateBits: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        stateBits = stateBits or Int.MIN_VALUE
        // The null arguments carry no data; fetchHaloMap must rely on the saved device id and
        // session.
        return manager.fetchHaloMap(null, null, this)
    }
}
