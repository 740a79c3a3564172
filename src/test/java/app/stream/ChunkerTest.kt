/*
 * Checks that Chunker.split cuts a message into frames no longer than the fragment length, and
 * that decode, reading a BitReader under a timeout in milliseconds, puts them back together into
 * the original payload. It also checks that decode rejects an unknown stream id or packet type
 * with a typed error, skips empty notifications, and returns null when no frame arrives in time.
 */
package app.stream

import app.error.InvalidPacketTypeError
import app.error.InvalidStreamError
import app.frame.BitReader
import app.frame.ByteArraySource
import app.frame.ChannelByteSource
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChunkerTest {

    /**
     * Decodes frames that were laid end to end in one byte array, with a one-second timeout.
     */
    private fun decode(chunker: Chunker, bytes: ByteArray) =
        runBlocking { chunker.decode(BitReader(ByteArraySource(bytes)), 1000L) }

    @Test
    fun splitsAtTheFragmentLengthAndReassembles() {
        // The set-up write is this framing of 08 14: stream 0, tx 0, seq 0, total 2.
        assertArrayEquals(
            byteArrayOf(0, 0, 0, 0, 2, 2, 8, 0x14),
            Chunker(244, 1024).split(byteArrayOf(8, 0x14)).single()
        )
        // 20-byte frames hold 14 payload bytes in the first frame and 17 in each later one.
        val chunker = Chunker(20, 1024)
        // The first frame carries 14 payload bytes and later frames 17 each: 15 = 14+1 and 31 =
        // 14+17 need 2 frames, 32 needs 3, and 300 = 14 + 16*17 + 14 needs 1+17 = 18; an empty
        // message still yields one frame.
        for ((size, frames) in listOf(0 to 1, 14 to 1, 15 to 2, 31 to 2, 32 to 3, 300 to 18)) {
            val message = ByteArray(size) { it.toByte() }
            val split = chunker.split(message).toList()
            assertEquals("frames for $size bytes", frames, split.size)
            assertTrue(split.all { it.size <= 20 })
            assertArrayEquals(message, decode(chunker, split.reduce { a, b -> a + b })!!.payload)
        }
        // A 32-byte message with 31 as the second constructor argument makes split throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { Chunker(20, 31).split(ByteArray(32)) }
    }

    @Test
    fun refusesUnknownStreamsAndPacketTypes() {
        val chunker = Chunker(20, 1024)
        // A first byte of 0x80 is read as stream id 8, which decode refuses.
        assertEquals(8, assertThrows(InvalidStreamError::class.java) {
            decode(chunker, byteArrayOf(0x80.toByte(), 0, 1, 5))
        }.streamId)
        // A second byte of 0x0C is read as packet type 3, which decode refuses.
        assertEquals(3, assertThrows(InvalidPacketTypeError::class.java) {
            decode(chunker, byteArrayOf(0, 0x0C, 1, 5))
        }.packetType)
    }

    @Test
    fun readsPastAnEmptyNotificationAndTimesOut() = runBlocking {
        val chunker = Chunker(20, 1024)
        val message = ByteArray(20) { it.toByte() }
        val notifications = Channel<ByteArray>(8)
        // 20 bytes make 2 frames (14 + 6), each followed by an empty notification; the channel
        // holds all 4 sends, so send never suspends without a reader.
        chunker.split(message).forEach { notifications.send(it); notifications.send(ByteArray(0)) }
        val reader = BitReader(ChannelByteSource(notifications))
        assertArrayEquals(message, chunker.decode(reader, 1000L)!!.payload)
        // Only the trailing empty notification is left, so after 100 ms decode returns null
        // instead of throwing.
        assertNull(chunker.decode(reader, 100L))
    }
}
