/*
 * Combines an AslHeader and a payload into one frame: encodeRaw writes the header's encoded bytes
 * first and the payload after them. raw runs this once, on first access, and toString prints the
 * payload and raw bytes as hex.
 */
package app.codec

import app.frame.PayloadBuffer
import app.util.HexByteFormatter

class Packet(
    val header: AslHeader,
    val payload: ByteArray
) {
    companion object {
        fun encodeRaw(packet: Packet): ByteArray {
            val buffer = PayloadBuffer()
            buffer.write(packet.header.encodedHeader)
            buffer.write(packet.payload)
            return buffer.data
        }
    }

    val raw: ByteArray by lazy { encodeRaw(this) }

    override fun toString() =
        """
            |Header:
            |$header
            |Payload: ${payload.joinToString("", transform = HexByteFormatter)}
            |Raw: ${raw.joinToString("", transform = HexByteFormatter)}
        """.trimMargin()
}
