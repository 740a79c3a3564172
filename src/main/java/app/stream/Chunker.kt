/*
 * The transport framing agreed with the device in its first notification (RangeSearch): split
 * cuts one message into frames of at most fragmentLength bytes, a TotalLengthPacket carrying the
 * message length first and DataPackets after it, all on stream 0 under one txId, seq counting up.
 * decode reads frames from a BitReader until the first frame's total is reached and returns them
 * as a PacketSequence; a ControlPacket is a message of its own. A stream id above 7 or packet type
 * 3 throws the transport decoding errors, and a read that outlasts the timeout gives null.
 */
package app.stream

import app.error.InvalidPacketTypeError
import app.error.InvalidStreamError
import app.frame.BitReader
import app.util.BleConstants
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.withTimeoutOrNull

class Chunker(val fragmentLength: Int, val transactionLength: Int) {

    private companion object {
        // 2 header bytes, a zero byte and the total length before the length byte.
        const val FIRST_OVERHEAD = 6
        // 2 header bytes and the length byte.
        const val NEXT_OVERHEAD = 3
        val kinds = listOf(
            FrameKindZero.INSTANCE, FrameKindOne.INSTANCE, FrameKindTwo.INSTANCE, FrameKindThree.INSTANCE,
            FrameKindFour.INSTANCE, FrameKindFive.INSTANCE, FrameKindSix.INSTANCE, FrameKindSeven.INSTANCE,
        )
    }

    private val txIds = AtomicInteger(0)

    fun split(bytes: ByteArray): Iterable<ByteArray> {
        require(bytes.size <= transactionLength) {
            "Message of ${bytes.size} bytes exceeds the transaction length $transactionLength"
        }
        val txId = txIds.getAndIncrement() and 0xF
        val frames = mutableListOf<ByteArray>()
        var offset = 0
        var seq = 0
        do {
            val room = fragmentLength - if (seq == 0) FIRST_OVERHEAD else NEXT_OVERHEAD
            val size = minOf(room.coerceIn(BleConstants.PAYLOAD_SIZE_RANGE), bytes.size - offset)
            val part = bytes.copyOfRange(offset, offset + size)
            frames += if (seq == 0) TotalLengthPacket(FrameKindZero.INSTANCE, txId, 0, part, bytes.size).encode()
            else DataPacket(FrameKindZero.INSTANCE, txId, seq and 0xF, part).encode()
            offset += size
            seq++
        } while (offset < bytes.size)
        return frames
    }

    /** Waits at most timeoutMs (the BLE read timeout when null) for one whole message. */
    suspend fun decode(reader: BitReader, timeoutMs: Long?): PacketSequence? =
        withTimeoutOrNull(timeoutMs ?: BleConstants.SCAN_TIMEOUT_MS) {
            val frames = mutableListOf<Frame>()
            var remaining = 0
            do {
                val (frame, total) = readFrame(reader)
                if (frames.isEmpty()) remaining = total
                frames += frame
                remaining -= frame.payload.size
            } while (remaining > 0)
            PacketSequence(frames)
        }

    /** One frame and the total it announces (its own length for a continuation or control frame). */
    private suspend fun readFrame(reader: BitReader): Pair<Frame, Int> {
        val stream = reader.readBits(4)
        val txId = reader.readBits(4)
        val seq = reader.readBits(4)
        val type = reader.readBits(2)
        reader.readBits(2)
        val kind = kinds.getOrNull(stream) ?: throw InvalidStreamError(stream)
        return when (type) {
            0 -> {
                reader.readUnsignedByte()
                val total = reader.readShort()
                TotalLengthPacket(kind, txId, seq, reader.readBytes(reader.readUnsignedByte()), total) to total
            }
            1 -> DataPacket(kind, txId, seq, reader.readBytes(reader.readUnsignedByte())).let { it to it.payload.size }
            2 -> ControlPacket(kind, txId, seq, reader.readBytes(reader.readUnsignedByte())).let { it to it.payload.size }
            else -> throw InvalidPacketTypeError(type)
        }
    }
}
