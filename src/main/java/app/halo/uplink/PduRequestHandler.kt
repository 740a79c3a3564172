/*
 * Takes the second byte of each packet payload and lets a caller wait for it. handle skips the
 * first unsigned byte and sends the next into a conflated channel. emit returns that value,
 * rethrows an emitted error, or throws a read timeout after timeoutMillis.
 */
package app.halo.uplink

import app.error.AccessoryReadTimeoutError
import app.error.MessageDecodeError
import app.frame.BitReader
import app.frame.ByteArraySource
import ble.protocol.Emitter
import ble.protocol.ErrorEmitter
import ble.protocol.ParsedPacket
import ble.protocol.RequestHandler
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

class PduRequestHandler(
    private val errorEmitter: ErrorEmitter,
) : RequestHandler, Emitter {
    /**
     * Conflated: if emit has not taken a value yet, the next packet's value replaces it.
     */
    private val messageChannel = Channel<Int>(Channel.CONFLATED)

    override suspend fun handle(parsed: ParsedPacket) {
        val asl = parsed.asl ?: throw MessageDecodeError { IllegalArgumentException("pdu.asl == null") }
        val reader = BitReader(ByteArraySource(asl.payload))
        // The first byte is read and discarded; the second one is emitted.
        reader.readUnsignedByte()
        messageChannel.send(reader.readUnsignedByte())
    }

    override suspend fun emit(timeoutMillis: Long): Int {
        return select {
            messageChannel.onReceive { it }
            errorEmitter.errorReceive { error -> throw error }
            onTimeout(timeoutMillis) { throw AccessoryReadTimeoutError.INSTANCE }
        }
    }
}
