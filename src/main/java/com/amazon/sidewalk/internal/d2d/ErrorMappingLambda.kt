/*
 * Turns a flow error into a thrown exception in every branch and never emits. A key mismatch
 * removes the endpoint's stored key and passes the original exception on. A lost or timed-out
 * session stops the session and throws a mapped AccessoryError. Any other error is mapped without
 * side effects.
 */
package com.amazon.sidewalk.internal.d2d

import app.error.AccessoryError
import errors.KeyMismatchException
import errors.MappedErrorException
import errors.PassThroughException
import errors.SessionLostException
import errors.SessionTimeoutException
import kotlinx.coroutines.flow.FlowCollector
import app.util.toAccessoryError

class ErrorMappingLambda(val owner: D2dSession) : suspend (FlowCollector<Any?>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>, error: Throwable) {
        when (error) {
            is KeyMismatchException -> {
                this.owner.keyManager.removeStored(this.owner.endpointId)
                // unwrap returns its argument unchanged, so the block given to
                // PassThroughException yields the original exception.
                throw PassThroughException { unwrap(error) }
            }
            is SessionLostException, is SessionTimeoutException -> {
                this.owner.stop()
                throw MappedErrorException { wrapError(error) }
            }
            else -> {
                throw MappedErrorException { wrapErrorAlt(error) }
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
