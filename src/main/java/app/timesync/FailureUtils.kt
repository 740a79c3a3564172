/*
 * Normalizes any throwable into a RespTimeError, passing existing ones through and wrapping the
 * rest in UnknownRespTimeError.
 */
package app.timesync

import app.error.RespTimeError
import app.error.UnknownRespTimeError

fun Throwable.toTimeSyncError(): RespTimeError = when (this) {
    is RespTimeError -> this
    else -> UnknownRespTimeError { this }
}
