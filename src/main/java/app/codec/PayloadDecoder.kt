/*
 * Parses a frame from a BitReader: a 4-bit type code, a 4-bit size, a header that depends on the
 * type, then padding read by readPadding. The size counts two-byte units, and the value 15 means
 * an explicit short length follows. The companion's pad builds the matching random padding, and
 * its marker byte tells a reader when the true total is odd.
 */
package app.codec

import app.frame.BitReader
import java.security.SecureRandom

class PayloadDecoder {

    suspend fun decode(stream: BitReader): EncodedFrame {
        val e = stream.readBits(4)
        val s = stream.readBits(4)

        // Short sizes are stored halved, so s = 4 gives l = 8 bytes, covering both the type header
        // and the padding.
        val l = if (s != 15) s * 2 else stream.readShort()
        return when (e) {
            0b0010 -> {
                // timing packet
                val minute = stream.readUnsignedByte()
                val sec = stream.readUnsignedByte()
                val mSec = stream.readUnsignedByte()
                val tagging = stream.readUnsignedByte()
                // Tag value 1 carries two bytes of tagged data and any other tag carries six, and
                // the four single-byte fields plus this data are taken from l before the padding
                // is read.
                val d = if (tagging != 1) {
                    stream.readBytes(6)
                } else {
                    stream.readBytes(2)
                }
                EncodedFrame(
                    format = TimingPacket(
                        minute,
                        sec,
                        mSec,
                        TaggedPayload(tagging, d)
                    ),
                    data = readPadding(stream, l - 4 - d.size)
                )
            }
            0b0000 -> {
                // Empty Payloads
                val padding = readPadding(stream, l)
                EncodedFrame(
                    format = EmptyPayload.INSTANCE,
                    data = padding

                )
            }
            0b0001 -> {
                // Length-specified Payloads
                val payloadType = stream.readUnsignedByte()
                val length = stream.readUnsignedByte()
                // Two header bytes have been read, so l - 2 bytes are left for padding.
                readPadding(stream, l - 2).let { padding ->
                    EncodedFrame(
                        format = EncodedPayload(
                            payloadType, length
                        ),
                        data = padding
                    )
                }
            }
            else -> {
                throw RuntimeException("Reserved Network Data Format")
            }
        }
    }

    /**
     * The first byte is a marker followed by count more bytes, so the result holds l bytes, or l -
     * 1 bytes after a 0xfe marker; it throws if l is below 1 or count falls below 0.
     */
    suspend fun readPadding(stream: BitReader, l: Int): ByteArray {
        if (l < 1) {
            throw RuntimeException("Invalid payload length")
        }
        val byte = stream.readUnsignedByte()
        // a 0xfe marker means the padding is one byte shorter
        val count = if (byte != 0xfe) l - 1 else l - 2
        if (count < 0) {
            throw RuntimeException("Invalid payload length")
        }
        val payload = stream.readBytes(count)
        return byteArrayOf(byte.toByte()) + payload
    }

    companion object {
        fun pad(format: Payload, overhead: Int): EncodedFrame {
            val payload = format.toBytes()
            val payloadSize = payload.size
            // A payload plus overhead that already reaches 255 gets no padding.
            if (payloadSize + overhead >= 255) return EncodedFrame(format, ByteArray(0))
            // padSize is uniform in 1..255 - (payloadSize + overhead), so a payload of 10 with
            // overhead 5 gives 1..240, and the marker byte counts as one of these bytes.
            val padSize = SecureRandom().nextInt(255-(payloadSize + overhead)) + 1
            val padding = ByteArray(padSize - 1).also { SecureRandom().nextBytes(it) }
            // Above 28 bytes in all buildBytes writes an explicit length, so the marker is always
            // 0xff.
            if (payloadSize + padSize > 28) {
                return EncodedFrame(format, byteArrayOf(0xff.toByte()) + padding)
            }
            // An odd total gets 0xfe, which tells readPadding that the halved size overstates the
            // data by one byte.
            val parity = (payloadSize + padSize) % 2 == 0
            val paddingFlag = byteArrayOf(
                if (parity) 0xff.toByte() else 0xfe.toByte()
            )
            return EncodedFrame(format, paddingFlag + padding)
        }

    }
}
