/*
 * Buffers raw packet bytes from the request handler and hands them to readers, racing each read
 * against errors and a timeout.
 */
package app.coroutine

import app.error.AccessoryReadTimeoutError
import ble.protocol.Emitter
import ble.protocol.ErrorEmitter
import ble.protocol.ParsedPacket
import ble.protocol.RequestHandler
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

class ByteChannelSelector(private val errorEmitter: ErrorEmitter) : RequestHandler, Emitter {
    // Keeps up to 16 packets; when full, the oldest one is dropped
    private val byteArrayChannel = Channel<ByteArray>(capacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    override suspend fun handle(packet: ParsedPacket) {
        // This never suspends on a full buffer, because overflow drops the oldest packet.
        byteArrayChannel.send(packet.raw)
    }

    /**
     * Returns the first of a buffered packet, an error thrown from errorEmitter, or
     * AccessoryReadTimeoutError after the timeout.
     */
    override suspend fun emit(timeout: Long): ByteArray {
        return select {
            byteArrayChannel.onReceive { it }
            errorEmitter.errorReceive { throw it }
            onTimeout(timeout) { throw AccessoryReadTimeoutError.INSTANCE }
        }
    }
}
