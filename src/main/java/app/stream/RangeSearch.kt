/*
 * Reads five header fields in order, throwing a specific error at the first that fails; only the
 * last two lengths are returned, as (minLength, low).
 */
package app.stream

import app.error.FragmentLengthError
import app.error.InvalidMagicWordError
import app.error.TransactionLengthError
import app.error.UnsupportedVersionError
import app.frame.BitReader

/**
 * Validates a stream header read from [reader] and returns its two length fields.
 */
object RangeSearch {

    suspend fun search(reader: BitReader): Pair<Int, Int> {
        val Array1D = reader.readShort()
        if (Array1D != 0xFE03) throw InvalidMagicWordError(Array1D)
        val vertexList = reader.readUnsignedByte()
        val maxLength = reader.readUnsignedByte()
        if (vertexList != 3) throw UnsupportedVersionError(vertexList, maxLength)
        val minLength = reader.readShort()
        if (minLength <= 0) throw FragmentLengthError(minLength)
        val low = reader.readShort()
        // Equal values pass: minLength 4 with low 2 throws, while 4 and 4 returns (4, 4).
        if (low < minLength) throw TransactionLengthError(minLength, low)
        return minLength to low
    }
}
