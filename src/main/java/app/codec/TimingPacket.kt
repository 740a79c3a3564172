/*
 * Serialises a timing payload as sequenceNumber, counter and offset, each written as a byte, then
 * timingData's tag byte and its payload. toBytes keeps the result in encodedBytes, so later calls
 * return that array without re-encoding.
 */
package app.codec

import app.frame.BitWriter
import app.frame.PayloadBuffer

class TimingPacket(
    val sequenceNumber: Int,
    val counter: Int,
    val offset: Int,
    val timingData: TaggedPayload
) : Payload(0x2) {
    private var encodedBytes: ByteArray? = null

    override fun toBytes(): ByteArray {
        if (encodedBytes != null)
            return encodedBytes!!

        val buffer = PayloadBuffer()
        val writer = BitWriter(buffer)

        writer.writeByte(sequenceNumber)
        writer.writeByte(counter)
        writer.writeByte(offset)

        // Write timing data (tag + payload)
        writer.writeByte(timingData.tag)
        writer.emitBuffer(timingData.data)

        // Cache the encoded bytes
        encodedBytes = buffer.data
        return buffer.data
    }
}
