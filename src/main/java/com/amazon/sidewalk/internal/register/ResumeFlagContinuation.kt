/*
 * Keeps the state of EdgeDeviceRegistrar.deregisterDevice, a name and two flags, between a
 * suspension and the call that resumes it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.amazon.sidewalk.internal.register

import kotlin.coroutines.jvm.internal.ContinuationImpl

// State of a suspended EdgeDeviceRegistrar.deregisterDevice call; the sign bit of stateBits flags a resumed call.
internal class ResumeFlagContinuation(
    val registrar: EdgeDeviceRegistrar,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var key: EdgeDeviceRegistrar? = null
    var name: String? = null
    var enabled: Boolean = false
    var forced: Boolean = false
    var result: Result<Any?>? = null
    var stateBits: Int = 0

    /**
     * The outcome is stored first, so deregisterDevice, re-entered with null and false arguments,
     * finds both the result and its saved state on this object.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        stateBits = stateBits or Int.MIN_VALUE
        return registrar.deregisterDevice(null, false, false, this)
    }
}
