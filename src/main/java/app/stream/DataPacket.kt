/*
 * Encodes a frame as 16 header bits, a payload-length byte and the payload, caching the bytes
 * after the first encode call.
 */
package app.stream

import app.frame.BitWriter
import app.frame.PayloadBuffer
import app.util.HexByteFormatter

/** Frame whose header carries only the payload length. */
class DataPacket(
    streamId: FrameKind,
    txId: Int,
    seq: Int,
    payload: ByteArray,
) : Frame(streamId, txId, seq, DataTypeOne.INSTANCE, payload) {

    private var encodedBytes: ByteArray? = null

    override fun encode(): ByteArray {
        // Later calls return the same cached array, so changes to payload after the first call are
        // not reflected.
        encodedBytes?.let { return it }
        val output = PayloadBuffer()
        val writer = BitWriter(output)
        writer.writeBits(kind.code, 4)
        writer.writeBits(txId, 4)
        writer.writeBits(seq, 4)
        writer.writeBits(dataType.code, 2)
        // The fields so far take 14 bits; two zero bits complete the 16, so a 5-byte payload
        // encodes to 2 + 1 + 5 = 8 bytes.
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
