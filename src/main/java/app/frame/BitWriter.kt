/*
 * Serializes values into a PayloadBuffer with the most significant bit first. Bit writes fill a
 * shared one-byte buffer, while byte-sized writes first emit any partial byte, so they always
 * start on a byte boundary.
 */
package app.frame

/**
 * Bit-level writer that packs bits into a one-byte buffer and appends each complete
 * byte to the sink. The [flush] call emits a partially filled byte, whose unwritten
 * low bits are zero.
 */
internal class BitWriter(private val sink: PayloadBuffer) {
    private val buffer = ByteArray(1)
    private var bitCount = 0

    fun writeBit(value: Int) {
        // Starting a fresh byte clears bits left over from the previous one.
        if (bitCount == 0) {
            buffer[0] = 0
        }

        // Clear the target bit, then set it from the lowest bit of value
        buffer[0] = buffer[0].toInt().and((1 shl (7 - bitCount)).inv())
            .or(value.and(0x01).shl(7 - bitCount)).toByte()

        if (++bitCount == 8) {
            bitCount = 0
            emitBuffer(buffer)
        }
    }

    fun writeBits(bits: Int, count: Int) {
        require(count <= 32) { "count" }
        for (i in 0 until count) {
            // Bits go out from high to low and writeBit keeps only the lowest one, so bits 0b101
            // with a count of 3 write 1, 0, 1.
            val bit = bits shr count - 1 - i
            writeBit(bit)
        }
    }

    fun writeByte(byte: Int) {
        // Any pending partial byte is emitted with zero padding before the whole byte.
        if (bitCount > 0) {
            bitCount = 0
            emitBuffer(buffer)
        }

        buffer[0] = (byte and 0xFF).toByte()
        emitBuffer(buffer)
    }

    fun writeShort(short: Int) {
        writeByte((short and 0xFF00) shr 8)
        writeByte(short and 0xFF)
    }

    fun writeInt(int: Int) {
        // writeByte masks to the low 8 bits, so 0x01020304 is written big-endian as 01 02 03 04.
        writeByte(int shr 24)
        writeByte(int shr 16)
        writeByte(int shr 8)
        writeByte(int)
    }

    fun emitBuffer(buffer: ByteArray) {
        // A copy is appended because the one-byte buffer is reused for the next write.
        sink.data += buffer.copyOfRange(0, buffer.size)
    }

    fun flush() {
        if (bitCount > 0) {
            bitCount = 0
            emitBuffer(buffer)
        }
    }
}
