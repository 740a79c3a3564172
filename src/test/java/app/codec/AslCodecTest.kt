/*
 * Tests AslCodec's decode and encode against each other, the padding blob of EncodedFrame, and the
 * codec's refusal of a repeated header. Every decode takes a key. The last test shows that a codec
 * remembers what it has decoded, by key content, so the round-trip checks decode with a fresh
 * AslCodec.
 */
package app.codec

import app.bridge.AndroidSidewalkLogger
import app.error.DuplicateMessageSequenceError
import app.frame.BitReader
import app.frame.ByteArraySource
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class AslCodecTest {

    private val key = byteArrayOf(1, 2, 3, 4, 5)

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun decodesHeaderFieldsAndBody() = runBlocking {
        // version 0, sequence 2603 (14-bit form), Get, class 2 and id 1 packed in the address mode
        val packet = AslCodec(AndroidSidewalkLogger()).decode(ByteArraySource(bytes(0xA0, 0x00, 0x8A, 0x2B, 0x11, 0xCA, 0xFE)), key)
        with(packet.header) {
            assertEquals(0, version)
            assertEquals(2603, sequence)
            assertSame(OperationZero, operationCode)
            assertEquals(2, address.value)
            assertEquals(1, address.extra)
            assertNull(networkBlob)
        }
        assertArrayEquals(bytes(0xCA, 0xFE), packet.payload)
    }

    @Test
    fun encodedPacketsDecodeToTheSameFields() = runBlocking {
        val codec = AslCodec(AndroidSidewalkLogger())
        // packed address, 6-bit sequence; 16-bit address fields, 14-bit sequence; extension id and bytes
        val packets = listOf(
            codec.encode(true, 5, OperationOne, 5, 2, bytes(0x10)),
            codec.encode(false, 300, OperationThree, 0x1234, 0xFFF, ByteArray(300) { it.toByte() }),
            codec.encode(true, 6, OperationTwo, 0, 0x108, bytes(0x20, 0x21), dstNext = 0x21, extension = bytes(7, 8, 9)),
        )
        // Each row follows the order read at the assertion below: respRequired, sequence,
        // operation, address value and extra, extension id, and extension bytes. A field is null
        // where the encode call gave none.
        val expected = listOf(
            listOf(true, 5, OperationOne, 5, 2, null, null),
            listOf(false, 300, OperationThree, 0x1234, 0xFFF, null, null),
            listOf(true, 6, OperationTwo, 0, 0x108, 0x21, listOf<Byte>(7, 8, 9)),
        )
        for ((raw, want) in packets.zip(expected)) {
            val decoded = AslCodec(AndroidSidewalkLogger()).decode(ByteArraySource(raw), key)
            with(decoded.header) {
                assertEquals(want, listOf(respRequired, sequence, operationCode, address.value, address.extra, extraId, extraBytes?.toList()))
            }
        }
        // A separate codec decodes packets[1] again, so for that instance it is not a repeat, and
        // all 300 payload bytes come back.
        assertEquals(300, AslCodec(AndroidSidewalkLogger()).decode(ByteArraySource(packets[1]), key).payload.size)
    }

    @Test
    fun paddingBlobOfAnyLengthDecodesBack() = runBlocking {
        // odd short (0xfe marker), even short (0xff marker) and explicit-length padding
        for (size in listOf(7, 8, 40)) {
            // The marker rule traced: 7 is odd and at most 28, so it gets 0xfe. 8 is even, so it
            // gets 0xff. 40 is over 28, so it gets 0xff. The rest of each blob is 0x55.
            val data = ByteArray(size) { 0x55 }.also { it[0] = if (size % 2 == 0 || size > 28) 0xff.toByte() else 0xfe.toByte() }
            val encoded = EncodedFrame(EmptyPayload.INSTANCE, data).encoded
            val decoded = EncodedFrame.decoder.decode(BitReader(ByteArraySource(encoded)))
            assertArrayEquals("size $size", data, decoded.data)
        }
    }

    @Test
    fun repeatedHeaderFromTheSameSourceIsRefused() = runBlocking {
        val codec = AslCodec(AndroidSidewalkLogger())
        val raw = codec.encode(true, 9, OperationZero, 1, 1, bytes(0x01))
        codec.decode(ByteArraySource(raw), key)
        // The same bytes are accepted under a different key, so repeats are tracked per key.
        codec.decode(ByteArraySource(raw), byteArrayOf(9))
        try {
            // copyOf makes a new array with the first key's content, and it is refused, so the key
            // is matched by content, not by identity.
            codec.decode(ByteArraySource(raw), key.copyOf())
            fail("duplicate accepted")
        } catch (e: DuplicateMessageSequenceError) {
            assertTrue(e.message, e.message!!.contains("9"))
        }
    }
}
