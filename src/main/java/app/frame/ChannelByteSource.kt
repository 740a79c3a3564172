/*
 * Adapts a channel of byte chunks into a ByteSource, keeping the unread tail of the current chunk
 * between reads.
 */
package app.frame

import kotlinx.coroutines.channels.ReceiveChannel

internal class ChannelByteSource(private val channel: ReceiveChannel<ByteArray>) : ByteSource {
    var chunk: ByteArray = byteArrayOf()

    override suspend fun read(bytes: ByteArray, offset: Int, count: Int): Int {
        // This suspends on the channel only when the held chunk is used up, so one read returns at
        // most the rest of a single chunk.
        if (chunk.isEmpty()) {
            chunk = channel.receive()
        }
        val actualCount = minOf(chunk.size, count)
        System.arraycopy(chunk, 0, bytes, offset, actualCount)
        chunk = chunk.copyOfRange(actualCount, chunk.size)
        return actualCount
    }
}
