/*
 * Serializes a payload and its padding into the header layout that PayloadDecoder.decode reads
 * back, and builds the bytes once, on first access.
 */
package app.codec

import app.frame.BitWriter
import app.frame.PayloadBuffer

class EncodedFrame(val format: Payload, val data: ByteArray) {

    val encoded by lazy {
        buildBytes(this)
    }

    companion object {
        val decoder = PayloadDecoder()
        fun buildBytes(frame: EncodedFrame): ByteArray {
            val buffer = PayloadBuffer()
            val writer = BitWriter(buffer)
            val payload = frame.format.toBytes()
            val payloadSize = payload.size
            val totalSize = payloadSize + frame.data.size
            // A frame with no payload and no data writes nothing.
            if (payloadSize != 0 || frame.data.isNotEmpty()) {
                writer.writeBits(frame.format.typeCode, 4)
                // Above 28 bytes in all the halved size would reach 15, the explicit-length marker.
                if (totalSize > 28) {
                    writer.writeBits(15, 4)
                    writer.writeShort(totalSize)
                } else {
                    // Odd totals round up, so 7 bytes give s = 4, which reads back as l = 8 and is
                    // matched by a 0xfe marker.
                    val s = if (totalSize % 2 == 0) totalSize / 2 else (totalSize + 1) / 2
                    writer.writeBits(s, 4)
                }
                writer.emitBuffer(payload)
                writer.emitBuffer(frame.data)
                writer.flush()
            }
            return buffer.data
        }
    }
}
