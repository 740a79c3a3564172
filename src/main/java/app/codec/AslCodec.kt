/*
 * Encodes and decodes ASL packets at the bit level, and rejects repeated headers during decode.
 * encode picks an address code from the command class and id, draws a sequence number from the
 * shared wrapping counter unless one is given, builds an AslHeader and serializes it as a Packet.
 * decode reads the flag bits, then the optional version, sequence, payload and extension block,
 * then the operation and address, registers the header with the validator's per-key queue, and only
 * then takes the remaining bytes as the body. The validator's queues persist across decode calls,
 * so duplicate detection depends on earlier calls for the same key.
 */
package app.codec

import app.bridge.AndroidSidewalkLogger
import app.error.DuplicateMessageSequenceError
import app.frame.BitReader
import app.frame.ByteArraySource
import app.util.EvictingQueue
import app.util.RangeCounter
import auth.handshake.LengthDecoder
import com.amazon.sidewalk.SidewalkLogLevel

/**
 * Encoder + decoder for the ASL packet protocol.
 *
 * Decoded headers are registered with the [validator]; a header that repeats the
 * sequence number, operation and addresses of one already seen for the same key fails.
 */
class AslCodec(
    private val logger: AndroidSidewalkLogger,
    private val sequenceNumber: RangeCounter =
        RangeCounter(range = RangeCounter.MEDIUM_RANGE),
    private val validator: HeaderValidator = HeaderValidator(),
) {

    /**
     * Build an outgoing ASL packet from a typed payload and a named [Operation]
     * and return its encoded form.
     */
    fun encode(
        respRequired: Boolean,
        sequenceNum: Int? = null,
        operation: Operation,
        cmdCls: Int,
        cmdId: Int,
        data: ByteArray,
        srcNext: Boolean = false,
        dstNext: Int? = null,
        extension: ByteArray? = null,
        payload: Payload = EmptyPayload.INSTANCE,
    ): ByteArray {
        // Small addresses fit into the 6-bit code; larger ones select a wider address field.
        val opCode = when {
            // Both IDs are packed into the code itself, for example cmdCls 5 and cmdId 2 give (5
            // shl 3) or 2 = 42.
            cmdCls <= 7 && cmdId <= 3 -> ((cmdCls shl 3) or cmdId)
            // Codes 60 to 63 carry the IDs in separate fields, and decode reads each field as
            // (code - 59) * 4 bits, so 60, 61, 62 and 63 mean 4, 8, 12 and 16 bits.
            cmdCls <= 15 && cmdId <= 15 -> 60
            cmdCls <= 255 && cmdId <= 255 -> 61
            cmdCls <= 4095 && cmdId <= 4095 -> 62
            else -> 63
        }
        val address = Address(opCode, cmdCls, cmdId)
        val networkBlob = PayloadDecoder.pad(payload, data.size)

        // The shared counter advances only when sequenceNum is null, so an explicit sequence
        // leaves it unchanged.
        val header = AslHeader(
            version = 0,
            respRequired = respRequired,
            sequence = sequenceNum ?: sequenceNumber.next(),
            hasSequenceFlag = srcNext,
            extraId = dstNext,
            extraBytes = extension,
            networkBlob = networkBlob,
            operationCode = operation,
            address = address,
        )

        // The packet is logged before serialization, and any failure from serialization reaches
        // the caller.
        return Packet(header = header, payload = data).also {
            logger.log(SidewalkLogLevel.DEBUG, "[AslCodec.encode] $it")
        }.raw
    }

    /**
     * Read one ASL packet from [src]: the header first, then all remaining bytes
     * of [src] as the body. The header is registered with the validator under [key]
     * before the body is read.
     */
    suspend fun decode(src: ByteArraySource, key: ByteArray): Packet {
        val reader = BitReader(src)
        // Six flags and two reserved bits fill the first byte, and the flags decide which optional
        // fields follow.
        val hasVersion = reader.readBit() == 1
        val respRequired = reader.readBit() == 1
        val hasSequenceNumber = reader.readBit() == 1
        val hasNonEmptyBlob = reader.readBit() == 1
        val hasExtensionBlock = reader.readBit() == 1
        val hasDataPayload = reader.readBit() == 1
        reader.readBits(2) // reserved

        // The version takes 2 bits plus 6 reserved bits, one full byte.
        val version: Int? = if (hasVersion) {
            val v = reader.readBits(2)
            reader.readBits(6) // reserved
            v
        } else {
            null
        }

        // The field order is fixed as sequence, payload, extension block, operation, address, and
        // changing it would misalign every later read.
        val sequenceNum: Int? = if (hasSequenceNumber) LengthDecoder.decodeLength(reader) else null
        val payload: EncodedFrame? = if (hasDataPayload) EncodedFrame.decoder.decode(reader) else null

        // The extension block starts with two flags for the fields that follow.
        val hasOtherSequenceNumber = hasExtensionBlock && reader.readBit() == 1
        // Because && short-circuits, neither flag bit is consumed when the extension block is
        // absent.
        val hasExtensionBytes = hasExtensionBlock && reader.readBit() == 1
        val otherSequenceNumber: Int? =
            if (hasExtensionBlock && hasOtherSequenceNumber) reader.readBits(6) else null
        val extension: ByteArray? = if (hasExtensionBlock && hasExtensionBytes) {
            // A 6-bit length limits the extension to 63 bytes.
            val length = reader.readBits(6)
            reader.readBytes(length)
        } else {
            null
        }

        val operation = OperationFactory.forOpCode(reader.readBits(2))
        val opCode = reader.readBits(6)
        // Codes up to 59 unpack without further reads, for example 42 gives cmdCls (42 shr 3) and
        // 7 = 5 and cmdId 42 and 7 = 2.
        val (cmdCls, cmdId) = if (opCode <= 59) {
            ((opCode shr 3) and 7) to (opCode and 7)
        } else {
            val width = (opCode - 59) * 4
            reader.readBits(width) to reader.readBits(width)
        }
        val address = Address(opCode, cmdCls, cmdId)

        val header = AslHeader(
            version = version,
            respRequired = respRequired,
            sequence = sequenceNum,
            hasSequenceFlag = hasNonEmptyBlob,
            extraId = otherSequenceNumber,
            extraBytes = extension,
            networkBlob = payload,
            operationCode = operation,
            address = address,
        )

        val registration: Result<Boolean> = run {
            // Headers without a sequence skip registration and are never checked for duplicates.
            val sequence = header.sequence ?: return@run Result.success(true)
            val headerQueue = validator.srcQueue
            // Keys are compared by content, so different arrays holding the same bytes share one
            // queue.
            val tracker = headerQueue.firstOrNull { it.src.contentEquals(key) }
            if (tracker == null) {
                val components = EvictingQueue<AslHeader>(validator.queueSize)
                val newTracker = PendingFrame(key, components)
                // The first header for a new key is stored without any duplicate check.
                components.add(header)
                return@run Result.success(headerQueue.add(newTracker))
            }
            // Check the queue for a header with the same sequence, operation and addresses
            val isDuplicate = tracker.headerQueue.any { h ->
                h.sequence == sequence &&
                    h.operationCode == header.operationCode &&
                    h.address.value == header.address.value &&
                    h.address.extra == header.address.extra
            }
            // A duplicate fails here, and getOrThrow then throws DuplicateMessageSequenceError
            // before any body bytes are read from src.
            if (isDuplicate) {
                return@run Result.failure(DuplicateMessageSequenceError(sequence, header.operationCode))
            }
            Result.success(tracker.headerQueue.add(header))
        }
        registration.getOrThrow()

        // The body is whatever src reports as available once the header has been fully consumed.
        val body = reader.readBytes(src.available())
        return Packet(header = header, payload = body)
    }
}
