/*
 * Contract for a named, logged suspending task with its own error handler.
 */
package app.util

import com.amazon.sidewalk.SidewalkLogging

interface Operation {
    val name: String
    val logger: SidewalkLogging
    suspend fun run(): Any?
    fun onError(error: Throwable, logger: SidewalkLogging)
}
