/*
 * Normalizes any throwable into a RespTimeError, passing existing ones through and wrapping the
 * rest in UnknownError.
 */
package app.timesync

import app.error.RespTimeError
import app.error.UnknownError

fun Throwable.toTimeSyncError(): RespTimeError = when (this) {
    is RespTimeError -> this
    else -> UnknownError { this }
}
