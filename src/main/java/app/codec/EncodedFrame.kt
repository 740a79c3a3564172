/*
 * Serializes a payload and its padding into the header layout that PayloadEncoder.encode reads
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
        val encoder = PayloadEncoder()
        fun buildBytes(frame: EncodedFrame): ByteArray {
            val buffer = PayloadBuffer()
            val c = BitWriter(buffer)
            val payload = frame.format.toBytes()
            val payloadSize = payload.size
            val totalSize = payloadSize + frame.data.size
            // A frame with no payload and no data writes nothing.
            if (payloadSize != 0 || frame.data.isNotEmpty()) {
                c.writeBits(frame.format.typeCode, 4)
                // Above 28 bytes in all the halved size would reach 15, the explicit-length marker.
                if (totalSize > 28) {
                    c.writeBits(15, 4)
                    c.writeShort(totalSize)
                } else {
                    // Odd totals round up, so 7 bytes give s = 4, which reads back as l = 8 and is
                    // matched by a 0xfe marker.
                    val s = if (totalSize % 2 == 0) totalSize / 2 else (totalSize + 1) / 2
                    c.writeBits(s, 4)
                }
                c.emitBuffer(payload)
                c.emitBuffer(frame.data)
                c.flush()
            }
            return buffer.data
        }
    }
}
