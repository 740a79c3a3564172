/*
 * Carries D2dSession.deregister across a suspension. On resume it stores the outcome in result,
 * sets the sign bit of state and calls deregister again. The other public fields let values
 * outlive the suspension, and init starts them all at null, with state at zero.
 */
package com.amazon.sidewalk.internal.d2d

import com.amazon.sidewalk.internal.api.register.DeviceOperation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import request.OperationRequest

class OperationContinuation(
    val owner: D2dSession,
    continuation: ContinuationImpl
) : ContinuationImpl(continuation) {
    @JvmField
    var token: Any?
    @JvmField
    var session: Any?
    @JvmField
    var key: Any?
    @JvmField
    var input: Any?
    @JvmField
    var operation: DeviceOperation?
    @JvmField
    var value: OperationRequest?
    @JvmField
    var result: Any?
    @JvmField
    var state: Int

    init {
        this.result = null
        this.state = 0
        token = null
        session = null
        key = null
        operation = null
        input = null
        value = null
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.state = this.state or Int.MIN_VALUE
        // Only this continuation carries information into the call, because the four leading
        // arguments are always null here.
        return owner.deregister(null, null, null, null, this)
    }
}
