/*
 * Turns a flow error into a thrown exception in every branch and never emits. A key mismatch (the
 * device dropping the link right after a write) removes the endpoint's stored key and passes the
 * original exception on. A lost or timed-out session stops the session and throws a mapped
 * AccessoryError. Any other error is mapped without
 * side effects.
 */
package com.amazon.sidewalk.internal.d2d

import app.error.AccessoryError
import app.error.AccessoryReadTimeoutError
import app.error.ErrorCode301
import app.error.ErrorCodeWithValue327
import kotlinx.coroutines.flow.FlowCollector
import app.util.toAccessoryError

internal class ErrorMappingLambda(val owner: DeviceSession) : suspend (FlowCollector<*>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<*>, error: Throwable) {
        when (error) {
            is ErrorCodeWithValue327 -> {
                this.owner.keyManager.removeStored(this.owner.endpointId)
                // unwrap returns its argument unchanged, so the original exception is thrown.
                throw unwrap(error)
            }
            is ErrorCode301, is AccessoryReadTimeoutError -> {
                this.owner.stop()
                throw wrapError(error)
            }
            else -> {
                throw wrapErrorAlt(error)
            }
        }
    }

    companion object {
        @JvmStatic
        fun unwrap(e: Throwable): Throwable = e
        /**
         * wrapError and wrapErrorAlt both call toAccessoryError, so the two mapped branches
         * convert errors the same way.
         */
        @JvmStatic
        fun wrapError(e: Throwable): AccessoryError = e.toAccessoryError()
        @JvmStatic
        fun wrapErrorAlt(e: Throwable): AccessoryError = e.toAccessoryError()
    }
}
