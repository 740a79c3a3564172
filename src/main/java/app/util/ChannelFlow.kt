/*
 * Turns a DistinctFlow into a channel-backed Flow that forwards items through ChannelEmitter for
 * at most ten seconds, then cancels collection and closes.
 */
package app.util

import beacon.scan.DistinctFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

/**
 * Converts a DistinctFlow to a standard Flow by collecting the DistinctFlow for 10 seconds
 * and transforming its elements into a standard Flow.
 *
 * @return A standard [Flow] containing elements collected from the DistinctFlow.
 */
fun DistinctFlow.toChannelFlow(): Flow<Any?> = channelFlow {
    // Closing here ends the flow early if the source finishes before the timeout.
    val job = launch { collect(ChannelEmitter(this@channelFlow)); close() }
    // collect for 10s
    delay(BleConstants.SCAN_TIMEOUT_MS)
    job.cancel()
    close()
}
