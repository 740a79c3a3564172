/*
 * Reads the size-tagged number that AslHeader.encodeLength writes: a 2-bit tag, then 6 value bits
 * for tag 01 or 14 value bits for tag 10.
 */
package auth.handshake

import app.frame.BitReader

object LengthDecoder {
    suspend fun decodeLength(reader: BitReader): Int = when (val tag = reader.readBits(2)) {
        0b01 -> reader.readBits(6)
        0b10 -> reader.readBits(14)
        else -> throw RuntimeException("Invalid length tag $tag")
    }
}
