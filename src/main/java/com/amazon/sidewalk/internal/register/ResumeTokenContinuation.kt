/*
 * Carries the values EdgeDeviceRegistrar.connectDevice needs after it suspends: the connector
 * session, device id, attributes, name and retry count. When the awaited step completes,
 * invokeSuspend records the outcome and calls back into connectDevice.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.amazon.sidewalk.internal.register

import app.state.SidewalkBleConnector
import kotlin.coroutines.jvm.internal.ContinuationImpl

// State of a suspended EdgeDeviceRegistrar.connectDevice call; the sign bit of stateBits flags a resumed call.
internal class ResumeTokenContinuation(
    val registrar: EdgeDeviceRegistrar,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var operation: Any? = null
    var session: SidewalkBleConnector? = null
    var deviceId: Any? = null
    var attributes: Any? = null
    var name: String? = null
    var retryCount: Int = 0
    var result: Result<Any?>? = null
    var stateBits: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        stateBits = stateBits or Int.MIN_VALUE
        // Re-entry passes null, null and 0, so connectDevice must take its real inputs from the
        // fields saved on this object.
        return registrar.connectDevice(null, null, 0, this)
    }
}
