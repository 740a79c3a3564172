/*
 * Passes the status code of incoming packets to one waiter. handle pushes each code into a
 * conflated channel. emit returns whichever comes first: a code, an error from the shared
 * ErrorEmitter, or a timeout.
 */
package com.amazon.sidewalk.internal.d2d.coverage

import app.error.AccessoryReadTimeoutError
import app.error.MessageDecodeError
import ble.protocol.Emitter
import ble.protocol.ErrorEmitter
import ble.protocol.ParsedPacket
import ble.protocol.RequestHandler
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.Channel.Factory.CONFLATED
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

internal class MessageChannelRelay(errorEmitter: ErrorEmitter) : RequestHandler, Emitter {
    /**
     * The channel is conflated, so only the newest unread code is kept. Two codes sent before emit
     * leave just the second.
     */
    private val messageChannel = Channel<Int>(CONFLATED)
    private val errorEmitter = errorEmitter

    /**
     * A header with no status code sends 0. A packet without asl throws before anything is sent.
     */
    override suspend fun handle(pdu: ParsedPacket) {
        (pdu.asl ?: throw MessageDecodeError { IllegalArgumentException("pdu.asl == null") })
            .apply { messageChannel.send(header.extraId ?: 0) }
    }

    override suspend fun emit(timeoutOnTransitMillis: Long) =
        select<Int> {
            messageChannel.onReceive { it }
            errorEmitter.errorReceive { throw it }
            onTimeout(timeoutOnTransitMillis) {
                // When the timeout expires, the wait fails with AccessoryReadTimeoutError.
                throw AccessoryReadTimeoutError.INSTANCE
            }
        }
}
