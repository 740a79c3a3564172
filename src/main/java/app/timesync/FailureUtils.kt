/*
 * Normalizes any throwable into a RespTimeError, passing existing ones through and wrapping the
 * rest in UnknownError.
 */
package app.timesync

import app.error.RespTimeError
import app.error.UnknownError

private fun identityThrowable(
    exception: Throwable
): Throwable = exception

fun asFuture(error: Throwable): RespTimeError = when (error) {
    is RespTimeError -> error
    else -> UnknownError { identityThrowable(error) }
}
