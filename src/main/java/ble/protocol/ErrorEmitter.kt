/*
 * Hands failures to select consumers; the conflated channel keeps only the latest unreceived
 * error, so sending never suspends.
 */
package ble.protocol

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.SelectClause1

class ErrorEmitter {
    private val errors = Channel<Throwable>(Channel.CONFLATED)
    val errorReceive: SelectClause1<Throwable> = errors.onReceive

    suspend fun sendError(e: Throwable) {
        errors.send(e)
    }
}
