/*
 * Runs Operations so that failures go to their onError handler instead of propagating (a cancelled
 * caller still gets its cancellation), and sorts errors for logging, rethrowing only retryable
 * RequestingErrors.
 */
package app.util

import app.error.RequestingError
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.errors.SidewalkError
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

 suspend fun Operation.execute(): Any? = try {
    run()
} catch (e: Throwable) {
    currentCoroutineContext().ensureActive()
    onError(e, logger)
    null
}

fun Operation.reportError(error: Throwable, logger: SidewalkLogging) = when (error) {
    is SidewalkError.CommandDeniedDeviceReset -> logger.log(SidewalkLogLevel.INFO, "Successfully factory reset the device that is pending reset")
    is RequestingError -> if (error.isRetryable()) {
        // A retryable RequestingError is rethrown to the caller instead of being logged.
        throw error
    } else {
        logger.log(SidewalkLogLevel.INFO, "Failed for $name. ${error.message}")
    }
    else -> logger.log(SidewalkLogLevel.INFO, "Failed for $name. ${error.message}")
}
