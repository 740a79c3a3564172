package app.util

import com.amazon.sidewalk.SidewalkLogging

/**
 * Subinterface of Operation for tasks run with retries: it names the log to write to, the pause
 * between attempts and which failures are worth another attempt.
 */
interface Retryable : Operation {
    val log: SidewalkLogging
    val retryDelayRange: LongRange
    fun isRetryable(e: Throwable): Boolean
    suspend fun execute(): Any?
}
