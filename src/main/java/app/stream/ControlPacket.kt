/*
 * Builds the same layout as the data frame but tagged with DataTypeTwo: a packed 16-bit header,
 * one length byte, then the payload, cached on the first encode call.
 */
package app.stream

import app.frame.BitWriter
import app.frame.PayloadBuffer
import app.util.HexByteFormatter

/** Frame whose header carries only the payload length. */
class ControlPacket(
    streamId: FrameKind,
    txId: Int,
    seq: Int,
    payload: ByteArray,
) : Frame(streamId, txId, seq, DataTypeTwo.INSTANCE, payload) {

    private var encodedBytes: ByteArray? = null

    override fun encode(): ByteArray {
        // Returns the cached encoding, so the payload must stay unchanged once encode has run.
        encodedBytes?.let { return it }
        val output = PayloadBuffer()
        val writer = BitWriter(output)
        writer.writeBits(kind.code, 4)
        writer.writeBits(txId, 4)
        writer.writeBits(seq, 4)
        writer.writeBits(dataType.code, 2)
        // Kind, txId and seq use 4 bits each and the type uses 2, so these zeros fill
        // the header to 16 bits; a 3-byte payload gives 6 bytes.
        writer.writeBit(0)
        writer.writeBit(0)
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
            |Packet Length=${payload.size}
            |payload=${payload.joinToString("", transform = HexByteFormatter)}
        """.trimMargin()
}
