/*
 * Sends one failure result into the producer channel once a fixed wait has passed.
 */
package app.util

import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay

internal class TimeoutProducer {
    // Emits a failure once the wait for a token has run out
    suspend fun produce(scope: ProducerScope<Any?>) {
        // Waits 5000 ms, which is five seconds; delay is cancellable, so if the scope is cancelled
        // first, nothing is sent.
        delay(5000L)
        scope.send(SidewalkResult.Failure())
    }
}
