/*
 * Parses a flex header from a byte source into a table of key elements. A leading unsigned byte
 * gives the header's total byte length, and elements are read one after another until that many
 * bytes have been consumed. Each element starts with a byte holding a 2-bit length code and a
 * 6-bit key, followed by 1, 2 or 4 data bytes, or by an explicit count byte and that many bytes.
 * Any failure is logged and rethrown wrapped in LinkDecodeError.
 */
package app.solnenex

import app.error.LinkDecodeError
import app.frame.BitReader
import app.frame.ByteArraySource
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging

internal suspend fun ByteArraySource.parseFlexHeader(logging: SidewalkLogging): SolneNexTable {
    return try {
        val reader = BitReader(this)

        val totalLength = reader.readUnsignedByte()
        val elements = mutableListOf<SolneNexElement>()
        var remaining = totalLength
        while (remaining > 0) {
            val (element, consumed) = reader.readFlexElement()
            elements.add(element)
            // The loop ends as soon as the consumed byte count reaches zero or drops below it.
            remaining -= consumed
        }
        SolneNexTable(elements)
    } catch (e: Throwable) {
        logging.log(SidewalkLogLevel.ERROR, "Parse Flex header failed: $e")
        throw LinkDecodeError { e }
    }
}

private suspend fun BitReader.readFlexElement(): Pair<SolneNexElement, Int> {
    val lengthBits = readBits(2) // The first two bits is 00, 01, 10 or 11
    val type = readBits(6) // The next six bits is the type
    return when (lengthBits) {
        // The consumed count is the length/key byte plus the data bytes, so a 1-byte element
        // consumes 2.
        0 -> createElement(type, readBytes(1)) to 2
        1 -> createElement(type, readBytes(2)) to 3
        2 -> createElement(type, readBytes(4)) to 5
        else -> {
            val length = readUnsignedByte()
            // Adds the length/key byte and the count byte, so an explicit length of 10 consumes
            // 12.
            createElement(type, readBytes(length)) to length + 2
        }
    }
}

fun createElement(key: Int, data: ByteArray): SolneNexElement {
    return when (key) {
        // Keys 8 and 33 are decoded to an integer when they fit in four bytes
        8, 33 -> {
            if (data.size <= 4) {
                SolneNexFactory.ofVarLength(key, data.decodeBlocking())
            } else SolneNexElement(key, data)
        }
        else -> SolneNexElement(key, data)
    }
}
