/*
 * Normalizes any throwable into a RespTimeError, passing existing ones through and wrapping the
 * rest in UnknownRespTimeError.
 */
package app.timesync

import app.error.RespTimeError
import app.error.UnknownRespTimeError

private fun identityThrowable(
    exception: Throwable
): Throwable = exception

fun Throwable.toTimeSyncError(): RespTimeError = when (this) {
    is RespTimeError -> this
    else -> UnknownRespTimeError { identityThrowable(this) }
}
