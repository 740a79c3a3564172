/*
 * Turns incoming coverage packets into records and hands them to whoever observes the flow. handle
 * reads the command id and payload of a packet's ASL and passes them to the coverage parser. A
 * parsed record goes into a buffered channel, and an unsupported one is logged and dropped.
 * observeUpdates drains that channel into a flow and ends it with the exception from any error the
 * emitter reports.
 */
package com.amazon.sidewalk.internal.d2d.coverage

import app.bridge.AndroidSidewalkLogger
import app.error.MessageDecodeError
import app.frame.BitReader
import app.frame.ByteArraySource
import ble.protocol.ErrorEmitter
import ble.protocol.RequestHandler
import ble.protocol.FlowSource
import ble.protocol.ParsedPacket
import app.util.BleConstants
import com.amazon.sidewalk.SidewalkLogLevel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.yield
import kotlinx.coroutines.isActive

internal class PingPongHandler(private val errorEmitter: ErrorEmitter, private val logger: AndroidSidewalkLogger) : RequestHandler,
    FlowSource {
    private val messageChannel: Channel<CoverageRecord> = Channel(Channel.BUFFERED)

    // Forwards parsed messages until cancelled; errors from the emitter end the flow.
    override fun observeUpdates(): Flow<CoverageRecord?> = channelFlow<CoverageRecord> {
        while (currentCoroutineContext().isActive) {
            select {
                messageChannel.onReceive { message -> send(message) }
                errorEmitter.errorReceive { message -> throw message }
                // The empty timeout branch keeps select from waiting forever, so the loop rechecks
                // isActive at least once per scan timeout.
                onTimeout(BleConstants.SCAN_TIMEOUT_MS) {}
            }
            // Gives other coroutines a turn before the next select.
            yield()
        }
    }

    override suspend fun handle(packet: ParsedPacket) {
        // A packet without an ASL is rejected by throwing to the caller rather than being silently
        // skipped.
        val asl = packet.asl ?: throw MessageDecodeError {
            IllegalArgumentException("pdu.asl == null")
        }
        val cmdId = asl.header.address.extra
        val reader = BitReader(ByteArraySource(asl.payload))
        val message = CoverageRecord.decoder.decode(cmdId, reader, logger)
        // A null result means the parser has no case for this cmdId.
        if (message == null) {
            logger.log(
                SidewalkLogLevel.DEBUG,
                "Not supported response when parse ping pong message, cmdId = " + asl.header.address.extra
            )
            return
        }
        // The channel is buffered, so this suspends only once the buffer is full and nothing is
        // draining it.
        messageChannel.send(message)
    }
}
