/*
 * Builds the header of a frame as a bitstream through BitWriter. The constructor values feed
 * lazily computed presence flags such as hasVersion, hasSequence, hasExtension and
 * hasNonEmptyBlob. encodeHeader reads those flags to write the flag bits and then each optional
 * field. encodedHeader keeps the result, so the encoding runs only once. encodeLength gives the
 * sequence a size-tagged form.
 */
package app.codec

import app.frame.BitWriter
import app.frame.PayloadBuffer
import app.util.HexByteFormatter

class AslHeader(
    val version: Int?,
    val respRequired: Boolean,
    val sequence: Int?,
    val hasSequenceFlag: Boolean,
    val extraId: Int?,
    val extraBytes: ByteArray?,
    val networkBlob: EncodedFrame?,
    val operationCode: Operation,
    val address: Address
) {
    /**
     * The fields go out in a fixed order: flags, version, sequence, blob, extension, opcode,
     * address mode, address data. Each optional field is written only when its flag bit is 1, so a
     * flag and its field must always change together.
     */
    fun encodeHeader(h: AslHeader): ByteArray {
        val buffer = PayloadBuffer()
        val writer = BitWriter(buffer)

        // 1. Write header flags (6 bits)
        writer.writeBit(if (h.hasVersion) 1 else 0)
        writer.writeBit(if (h.respRequired) 1 else 0)
        writer.writeBit(if (h.hasSequence) 1 else 0)
        writer.writeBit(if (h.hasSequenceFlag) 1 else 0)
        writer.writeBit(if (h.hasExtension) 1 else 0)
        writer.writeBit(if (h.hasNonEmptyBlob) 1 else 0)

        // 2. Write reserved bits (2 bits)
        writer.writeBits(0, 2)

        // 3. Write version if present
        h.version?.let { version ->
            writer.writeBits(version, 2)  // version (2 bits)
            // Together with the 2 version bits, these zero bits make the version field 8 bits
            // wide.
            writer.writeBits(0, 4)             // zero (4 bits)
            writer.writeBits(0, 2)             // zero (2 bits)
        }

        // 4. Write sequence if present
        h.sequence?.let { sequence ->
            writer.emitBuffer(encodeLength(sequence))
        }

        // 5. Write network blob if present
        h.networkBlob?.let { blob ->
            if (blob.encoded.isNotEmpty()) {
                // An empty blob writes nothing, and hasNonEmptyBlob also reports it as absent, so
                // its flag bit and its data agree.
                writer.emitBuffer(blob.encoded)
            }
        }

        // 6. Write extension if present
        if (h.hasExtension) {
            // These sub-flags tell which of extraId and extraBytes follow. The block is only
            // reached when at least one of the two is non-null.
            writer.writeBit(if (h.hasExtraId) 1 else 0)
            writer.writeBit(if (h.hasExtraBytes) 1 else 0)

            h.extraId?.let { extraId ->
                writer.writeBits(extraId, 6)
            }

            h.extraBytes?.let { extraBytes ->
                // A 6-bit length goes first, as the decoder reads it; the bytes then start on a
                // byte boundary.
                writer.writeBits(extraBytes.size, 6)
                extraBytes.forEach { writer.writeByte(it.toInt()) }
            }
        }

        // 7. Write operation code (2 bits)
        writer.writeBits(h.operationCode.code, 2)

        // 8. Write address mode (6 bits)
        writer.writeBits(h.address.mode, 6)

        // 9. Write address data
        when (h.address.mode) {
            // value and extra both use the width that the mode selects. For example, mode 0x3D
            // writes 8 bits of value, then 8 bits of extra. Any other mode writes only the 6 mode
            // bits and no address data.
            0x3C -> {  // 4-bit address
                writer.writeBits(h.address.value, 4)
                writer.writeBits(h.address.extra, 4)
            }
            0x3D -> {  // 8-bit address
                writer.writeBits(h.address.value, 8)
                writer.writeBits(h.address.extra, 8)
            }
            0x3E -> {  // 12-bit address
                writer.writeBits(h.address.value, 12)
                writer.writeBits(h.address.extra, 12)
            }
            0x3F -> {  // 16-bit address
                writer.writeBits(h.address.value, 16)
                writer.writeBits(h.address.extra, 16)
            }
        }

        // The writer is flushed before buffer.data is read, so output the writer still holds is
        // included in the result.
        writer.flush()
        return buffer.data
    }

    /**
     * Computed on first access and reused afterwards; Packet.raw and toString both read it.
     */
    val encodedHeader: ByteArray by lazy {
        encodeHeader(this)
    }

    fun hasVersionValue(h: AslHeader): Boolean {
        return h.version != null
    }

    val hasVersion: Boolean by lazy {
        hasVersionValue(this)
    }

    fun hasSequenceValue(h: AslHeader): Boolean {
        return h.sequence != null
    }

    val hasSequence: Boolean by lazy {
        hasSequenceValue(this)
    }

    /**
     * Controls the extension flag bit and the extension block; false only when both extraId and
     * extraBytes are null.
     */
    fun needsExtension(h: AslHeader): Boolean {
        return h.hasExtraId || h.hasExtraBytes
    }

    val hasExtension: Boolean by lazy {
        needsExtension(this)
    }

    fun hasBlobData(h: AslHeader): Boolean {
        return h.networkBlob != null && h.networkBlob.encoded.isNotEmpty()
    }

    val hasNonEmptyBlob: Boolean by lazy {
        hasBlobData(this)
    }

    fun hasExtraIdValue(h: AslHeader): Boolean {
        return h.extraId != null
    }

    val hasExtraId: Boolean by lazy {
        hasExtraIdValue(this)
    }

    fun hasExtraBytesValue(h: AslHeader): Boolean {
        return h.extraBytes != null
    }

    val hasExtraBytes: Boolean by lazy {
        hasExtraBytesValue(this)
    }

    // Encodes a value as a 2-bit size tag followed by 6 or 14 value bits
    private fun encodeLength(i: Int): ByteArray {
        val buffer = PayloadBuffer()
        val writer = BitWriter(buffer)

        // For example, 5 is written as tag 01 followed by 000101. 300 takes tag 10 followed by 14
        // value bits. Negative values and values above 16383 reach the else branch and throw.
        when {
            i in 0..63 -> {
                writer.writeBits(0b01, 2)
                writer.writeBits(i, 6)
            }
            i in 64..16383 -> {
                writer.writeBits(0b10, 2)
                writer.writeBits(i, 14)
            }
            else -> throw RuntimeException("${i} is out of bound, > 2^14 - 1")
        }

        writer.flush()
        return buffer.data
    }

    /**
     * The address fields are printed in base 16, and the blob and raw header as hex byte strings.
     */
    override fun toString() =
        """
            |respRequired: $respRequired
            |version: $version
            |sequence: $sequence
            |networkDataBlob: ${networkBlob?.encoded?.joinToString("", transform = HexByteFormatter)}
            |opc: ${operationCode.code}
            |addrEnc: ${address.mode.toString(0x10)}
            |cmdCls: ${address.value.toString(0x10)}
            |cmdId: ${address.extra.toString(0x10)}
            |headerRaw: ${encodedHeader.joinToString("", transform = HexByteFormatter)}
        """.trimMargin()
}
