/*
 * Holds the state of SidewalkRegistrar.sendFinalRegistration while it waits: device id, name,
 * attribute map and API client. On completion, invokeSuspend saves the outcome and resumes that
 * method through itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.amazon.sidewalk.internal.register

import com.amazon.sidewalk.internal.api.SidewalkApiClient
import kotlin.coroutines.jvm.internal.ContinuationImpl

// State of a suspended SidewalkRegistrar.sendFinalRegistration call; the sign bit of stateBits flags a resumed call.
internal class UnregisterDeviceContinuation(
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
        // Passes nulls, so sendFinalRegistration must take its inputs from this object's fields.
        return owner.sendFinalRegistration(null, null, null, this)
    }
}
