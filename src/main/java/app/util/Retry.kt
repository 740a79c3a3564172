/*
 * Retries a Retryable's run with random pauses, then reports failures through reportError
 * instead of throwing, except for retryable RequestingErrors, which reportError rethrows.
 */
package app.util

import app.error.MaxRetriesError
import com.amazon.sidewalk.SidewalkLogLevel
import kotlinx.coroutines.delay
import kotlin.random.Random
import kotlin.random.nextLong

suspend fun Retryable.executeWithRetry(): Any? {
    var attempts: Int = 0
    var e: Throwable? = null
    // at most two attempts
    while (attempts < 2) {
        attempts++
        try {
            logger.log(SidewalkLogLevel.DEBUG, "[DEBUG] Retryable.executeWithRetry(): attempts = $attempts. run execute().")
            return this.run()
        } catch (error: Throwable) {
            e = error
            logger.log(
                SidewalkLogLevel.DEBUG,
                "[DEBUG] Retryable.executeWithRetry(): attempts = $attempts. e = $e. ${e.message}"
            )
            if (!isRetryable(error)) {
                throw e
            }

            // The pause also runs after the second retryable failure, before MaxRetriesError is
            // thrown.
            delay(Random.nextLong(retryDelayRange))
        }
    }
    // Reached only after two retryable failures, and carries the attempt count and the last error.
    throw MaxRetriesError(attempts, e)
}

suspend fun Retryable.executeWithRetryLogged(): Any? = try {
    executeWithRetry()
} catch (error: Throwable) {
    reportError(error, logger)
    null
}
