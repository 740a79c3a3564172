/*
 * Turns parsed packets into messages and streams them to one observer. handle maps the header
 * operation to a message type and pairs it with the header sequence and payload. It drops
 * messages with empty content and queues the rest. observeUpdates forwards queued messages into a flow and fails
 * that flow when the error emitter delivers an error.
 */
package sidewalk.channel

import app.codec.OperationOne
import app.codec.OperationThree
import app.codec.OperationTwo
import app.codec.OperationZero
import app.error.MessageDecodeError
import app.util.BleConstants
import ble.protocol.ErrorEmitter
import ble.protocol.FlowSource
import ble.protocol.ParsedPacket
import ble.protocol.RequestHandler
import com.amazon.sidewalk.message.MessageDescriptor
import com.amazon.sidewalk.message.MessageType
import com.amazon.sidewalk.message.SidewalkMessage
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.yield

class MessageFlowSource(
    private val errorEmitter: ErrorEmitter,
) : RequestHandler, FlowSource {
    /**
     * Holds up to 16 unread messages; on overflow the oldest is discarded, so send in handle never
     * suspends.
     */
    private val messageChannel = Channel<SidewalkMessage>(
        capacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    override fun observeUpdates(): Flow<SidewalkMessage> = channelFlow {
        while (isActive) {
            select {
                messageChannel.onReceive { send(it) }
                // Throwing here cancels the channelFlow and delivers the error to the collector.
                errorEmitter.errorReceive { error -> throw error }
                // The empty timeout branch only wakes the loop so isActive is checked again when
                // nothing arrives.
                onTimeout(BleConstants.SCAN_TIMEOUT_MS) { }
            }
            yield()
        }
    }

    override suspend fun handle(parsed: ParsedPacket) {
        // A packet without an ASL layer is rejected instead of being ignored.
        val asl = parsed.asl ?: throw MessageDecodeError { IllegalArgumentException("pdu.asl == null") }
        val messageType = when (asl.header.operationCode) {
            OperationZero -> MessageType.Get
            OperationOne -> MessageType.Set
            OperationTwo -> MessageType.Notify
            OperationThree -> MessageType.Response
        }
        val messageDescriptor =
            MessageDescriptor(messageType, asl.header.sequence ?: 0)
        val message = SidewalkMessage(
            asl.payload,
            messageDescriptor
        )
        // Messages with empty content are never queued or observed.
        if (message.message.isEmpty()) {
            return
        }
        messageChannel.send(message)
    }
}
