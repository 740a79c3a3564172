/*
 * Adapts a channel of byte chunks into a ByteSource, keeping the unread tail of the current chunk
 * between reads.
 */
package app.frame

import kotlinx.coroutines.channels.ReceiveChannel

internal class ChannelByteSource(private val channel: ReceiveChannel<ByteArray>) : ByteSource {
    var buffer: ByteArray = byteArrayOf()

    override suspend fun read(buffer: ByteArray, position: Int, count: Int): Int {
        // This suspends on the channel only when the held chunk is used up, so one read returns at
        // most the rest of a single chunk.
        if (this.buffer.isEmpty()) {
            this.buffer = channel.receive()
        }
        val actualCount = minOf(this.buffer.size, count)
        System.arraycopy(this.buffer, 0, buffer, position, actualCount)
        this.buffer = this.buffer.copyOfRange(actualCount, this.buffer.size)
        return actualCount
    }
}
