/*
 * Encodes a frame tagged DataTypeZero whose header, after the packed 16 bits, carries a zero byte
 * and a 16-bit total transaction length before the payload-length byte and payload; the result is
 * cached on the first encode call.
 */
package app.stream

import app.frame.BitWriter
import app.frame.PayloadBuffer
import app.util.HexByteFormatter

/** Frame whose header also carries the total transaction length. */
class TotalLengthPacket(
    streamId: FrameKind,
    txId: Int,
    seq: Int,
    payload: ByteArray,
    private val totalLength: Int,
) : Frame(streamId, txId, seq, DataTypeZero.INSTANCE, payload) {

    private var encodedBytes: ByteArray? = null

    override fun encode(): ByteArray {
        encodedBytes?.let { return it }
        val output = PayloadBuffer()
        val writer = BitWriter(output)
        writer.writeBits(kind.code, 4)
        writer.writeBits(txId, 4)
        writer.writeBits(seq, 4)
        writer.writeBits(dataType.code, 2)
        writer.writeBit(0)
        writer.writeBit(0)
        // With this zero byte and the short, a 5-byte payload encodes to 2 + 1 + 2 + 1 + 5 = 11
        // bytes.
        writer.writeByte(0)
        writer.writeShort(totalLength)
        // Only this chunk's size, not totalLength, goes in the length byte.
        writer.writeByte(payload.size)
        writer.emitBuffer(payload)
        val result = output.data
        encodedBytes = result
        return result
    }

    override fun toString(): String =
        """
            |Stream Id=${kind.code}
            |TRXN=$txId
            |SEQ=$seq
            |Type=${dataType.code}
            |Total TRXN Length=$totalLength
            |Packet Length=${payload.size}
            |payload=${payload.joinToString("", transform = HexByteFormatter)}
        """.trimMargin()
}
