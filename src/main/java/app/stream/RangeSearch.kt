/*
 * Reads five header fields in order, throwing a specific error at the first that fails; only the
 * last two lengths are returned, as (fragmentLength, transactionLength).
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
        val serviceId = reader.readShort()
        if (serviceId != 0xFE03) throw InvalidMagicWordError(serviceId)
        val majorVersion = reader.readUnsignedByte()
        val minorVersion = reader.readUnsignedByte()
        if (majorVersion != 3) throw UnsupportedVersionError(majorVersion, minorVersion)
        val fragmentLength = reader.readShort()
        if (fragmentLength <= 0) throw FragmentLengthError(fragmentLength)
        val transactionLength = reader.readShort()
        // Equal values pass: fragmentLength 4 with transactionLength 2 throws, while 4 and 4
        // returns (4, 4).
        if (transactionLength < fragmentLength) throw TransactionLengthError(fragmentLength, transactionLength)
        return fragmentLength to transactionLength
    }
}
