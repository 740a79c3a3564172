/*
 * Decodes coverage test reports from packets and hands each result to a waiting caller. handle
 * skips empty payloads and packets that are not OperationThree. It reads the payload bits, using a
 * state decoded from flex header entry 17, then logs a summary and sends the result into a
 * conflated channel. emit waits on that channel, on the shared error emitter, or on a timeout.
 */
package com.amazon.sidewalk.internal.d2d.coverage

import app.bridge.AndroidSidewalkLogger
import app.codec.OperationThree
import app.error.ReportTimeout
import app.error.MessageDecodeError
import app.solnenex.decodeBlocking
import app.frame.BitReader
import app.frame.ByteArraySource
import ble.protocol.Emitter
import ble.protocol.ErrorEmitter
import ble.protocol.ParsedPacket
import ble.protocol.RequestHandler
import com.amazon.sidewalk.SidewalkLogLevel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.Channel.Factory.CONFLATED
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

internal class TestReportReceiver(
    errorEmitter: ErrorEmitter,
    private val logger: AndroidSidewalkLogger
) :
    RequestHandler, Emitter {
    private val messageChannel = Channel<CoverageTestResult>(CONFLATED)
    private val errorEmitter = errorEmitter

    override suspend fun handle(pdu: ParsedPacket) {
        (pdu.asl ?: throw MessageDecodeError { IllegalArgumentException("pdu.asl == null") }).apply {
            // An empty payload is logged as an error and dropped. Nothing is sent, so a pending
            // emit keeps waiting and may time out.
            if (payload.isEmpty()) {
                logger.log(
                    SidewalkLogLevel.ERROR,
                    "Coverage Test: Test report size = 0"
                )
                return
            }
            // Packets of any other operation type are dropped silently, before any debug logging.
            if (header.operationCode != OperationThree)   return
            logger.log(
                SidewalkLogLevel.DEBUG,
                "Coverage Test: Receive test report"
            )
            val decoder = CoverageTestResult.decoder
            val reader = BitReader(ByteArraySource(payload))
            val frameHeader = pdu.flexHeader.getEntry(17)
            // The decoding state comes from the value bytes of that header entry.
            // decode reads it together with the payload bits.
            val decodingState = frameHeader.data.decodeBlocking()
            val testResult = decoder.decode(
                reader,
                decodingState
            )
            logger.log(
                SidewalkLogLevel.DEBUG,
                testResult.formatSummary()
            )
            // The channel is conflated, so a newer report replaces one that has not yet been
            // received.
            messageChannel.send(testResult)
        }
    }

    override suspend fun emit(timeoutOnTransitMillis: Long): CoverageTestResult =
        select<CoverageTestResult> {
            messageChannel.onReceive { it }
            errorEmitter.errorReceive { throw it }
            onTimeout(timeoutOnTransitMillis) {
                // When the timeout expires, this throws ReportTimeout, not the read-timeout
                // error that MessageChannelRelay throws.
                throw ReportTimeout
            }
        }

}
