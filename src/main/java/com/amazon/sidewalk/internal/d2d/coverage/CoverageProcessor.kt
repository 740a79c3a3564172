/*
 * Turns parsed coverage records into test events and sends them to the coverage test's producer
 * scope. Extended records are pings, and their send time is stored under the sequence number. Full
 * records are pongs, matched by sequence to work out a round-trip time. Basic records report a
 * missing pong and drop the stored ping. processMessage must see a ping before its pong, or the
 * pong event carries a null round-trip time.
 */
package com.amazon.sidewalk.internal.d2d.coverage

import android.content.Context
import app.bridge.AndroidSidewalkLogger
import app.state.SidewalkBleConnector
import app.util.CellSignalReader
import app.util.LocationReader
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import com.amazon.sidewalk.internal.api.HaloDatapublishApi
import kotlinx.coroutines.channels.ProducerScope
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap

internal class CoverageProcessor(
    private val context: Context,
    private val haloService: HaloDatapublishApi,
    private val authProvider: SidewalkAuthProvider,
    private val logger: AndroidSidewalkLogger,
    private val bleConnector: SidewalkBleConnector,
    private val sessionId: String,
    private val collector: ProducerScope<SidewalkCoverageTestEvent>,
    private val locationProvider: LocationReader,
    private val cellularSignalStrengthProvider: CellSignalReader,
    private val txIdProvider: suspend () -> Any?
) {
    /**
     * Collections.synchronizedList locks each single call, but iterating over it still needs an
     * external lock on the list.
     */
    private val list: MutableList<Any> = Collections.synchronizedList(ArrayList())

    // Ping send times keyed by sequence, used for the round-trip time of the matching pong.
    private val sentTimes = LinkedHashMap<Int, Long>()

    suspend fun processMessage(message: CoverageRecord) {
        when (message) {
            is ExtendedCoverageRecord -> {
                // A repeated sequence overwrites the earlier send time.
                sentTimes[message.sequence] = message.timestamp
                val uiEvent = SidewalkCoverageTestEvent.PingEvent(
                    message.sequence, message.linkType, message.outputPower, message.timestamp
                )
                // This suspends while the producer's channel has no room.
                collector.send(uiEvent)
            }

            is FullCoverageRecord -> {
                // Reading the entry and then removing it means a second pong with the same
                // sequence finds nothing and gets a null round-trip time.
                val sendTime = sentTimes[message.sequence]
                sentTimes.remove(message.sequence)
                // Example: a ping stored at 1000 and a pong at 1250 give an rtt of 250. With no
                // matching ping, rtt stays null.
                val rtt = sendTime?.let { (message.timestamp - it).toInt() }
                val uiEvent = SidewalkCoverageTestEvent.PongEvent(
                    message.sequence, message.linkType, message.rssi, message.snr, message.timestamp, rtt
                )
                collector.send(uiEvent)
            }

            is BasicCoverageRecord -> {
                // Clearing the entry means a pong that arrives after its miss report gets a null
                // round-trip time.
                sentTimes.remove(message.sequence)
                val uiEvent = SidewalkCoverageTestEvent.MissingPongEvent(message.sequence, message.timestamp)
                collector.send(uiEvent)
            }
        }
    }

    suspend fun flushBatch() {
        if (list.isEmpty()) return
    }
}
