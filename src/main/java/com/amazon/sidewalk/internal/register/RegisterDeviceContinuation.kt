/*
 * Saves the state of SidewalkRegistrar.sendRegisterRequest across a suspension: device id, name,
 * attribute map and the API client in use. When the awaited request finishes, invokeSuspend
 * records the outcome and re-enters sendRegisterRequest.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.amazon.sidewalk.internal.register

import com.amazon.sidewalk.internal.api.SidewalkApiClient
import kotlin.coroutines.jvm.internal.ContinuationImpl

// State of a suspended SidewalkRegistrar.sendRegisterRequest call; the sign bit of stateBits flags a resumed call.
internal class RegisterDeviceContinuation(
    val owner: SidewalkRegistrar,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var manager: Any? = null
    var deviceId: String? = null
    var name: String? = null
    var attributes: Map<*, *>? = null
    var response: SidewalkApiClient? = null
    var result: Result<Any?>? = null
    var stateBits: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        stateBits = stateBits or Int.MIN_VALUE
        // The three null arguments carry nothing; sendRegisterRequest must rebuild its inputs from
        // the fields saved here.
        return owner.sendRegisterRequest(null, null, null, this)
    }
}
