/*
 * Reads big-endian integers, raw bytes and single bits from a ByteSource, and can itself be used
 * as a ByteSource. Bit reads work through a one-byte buffer and a bit position. Every byte-level
 * read resets that position to zero, so the unread bits of the current byte are dropped and the
 * next readBit fetches a new byte.
 */
package app.frame

import java.io.EOFException

class BitReader(val source: ByteSource) : ByteSource {

    private val buffer = ByteArray(1)

    /**
     * Counts the bits already used from buffer[0]; a value of 0 or 8 means the next readBit must
     * fetch a new byte.
     */
    private var bitIndex = 0

    // Bits are taken most significant first; a new byte is fetched once the current one is used up.
    suspend fun readBit(): Int {
        if (bitIndex == 0 || bitIndex == 8) {
            readUnsignedByte()
        }
        return (buffer[0].toInt() and 0xff) shr 7 - bitIndex++ and 1
    }

    suspend fun readBits(count: Int): Int {
        var value = 0
        repeat(times = count) {
            // Each new bit enters at the bottom, so the bits 1, 0, 1 give 5.
            value = value shl 1 or readBit()
        }
        return value
    }

    suspend fun readBytes(count: Int): ByteArray {
        val bytes = ByteArray(count)
        var remaining = count
        while (remaining > 0) {
            bitIndex = 0
            val read = source.read(bytes, bytes.size - remaining, remaining)
            if (read < 0) {
                throw EOFException("Expected a data found end of stream")
            }
            remaining -= read
        }
        return bytes
    }

    /** An empty read (an empty notification) holds no byte, so it is read past. */
    private suspend fun readOne(): Int {
        var read: Int
        do read = source.read(buffer, 0, buffer.size) while (read == 0)
        return read
    }

    suspend fun readUnsignedByte() = run {
        bitIndex = 0
        if (readOne() > 0) {
            buffer[0].toInt() and 0xff
        } else {
            throw EOFException("Expected a data found end of stream")
        }
    }

    /**
     * Big-endian, so the bytes 00 00 01 02 give 258.
     */
    suspend fun readInt() = (readUnsignedByte() shl 24) or
            (readUnsignedByte() shl 16) or
            (readUnsignedByte() shl 8) or
            readUnsignedByte()

    /**
     * Unlike readUnsignedByte, this keeps the sign, giving -128 to 127.
     */
    suspend fun readByte() = run {
        bitIndex = 0
        if (readOne() > 0) {
            buffer[0].toInt()
        } else {
            throw EOFException("Expected a data found end of stream")
        }
    }

    suspend fun readMedium(): Int = (readUnsignedByte() shl 16) or
            (readUnsignedByte() shl 8) or
            readUnsignedByte()

    suspend fun readShort(): Int = (readUnsignedByte() shl 8) or
            readUnsignedByte()

    /**
     * Big-endian like readShort, but keeps the sign, giving -32768 to 32767.
     */
    suspend fun readSignedShort(): Int = readShort().toShort().toInt()

    override suspend fun read(bytes: ByteArray, offset: Int, length: Int): Int {
        bitIndex = 0
        return source.read(bytes, offset, length)
    }
}
