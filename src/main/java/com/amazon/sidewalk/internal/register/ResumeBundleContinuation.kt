/*
 * Holds what EdgeDeviceRegistrar.unregisterDevice must keep across a suspension, then re-enters
 * that method with itself once the awaited work finishes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.amazon.sidewalk.internal.register

import kotlin.coroutines.jvm.internal.ContinuationImpl

// State of a suspended EdgeDeviceRegistrar.unregisterDevice call; the sign bit of stateBits flags a resumed call.
internal class ResumeBundleContinuation(
    val owner: EdgeDeviceRegistrar,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var registrar: EdgeDeviceRegistrar? = null
    var result: Result<Any?>? = null
    var stateBits: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The OR sets only bit 31 and keeps the low bits, so a stateBits of 1 becomes -2147483647.
        stateBits = stateBits or Int.MIN_VALUE
        return owner.unregisterDevice(null, this)
    }
}
