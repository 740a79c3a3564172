/*
 * Builds SolneNexElement values from integers and byte arrays; ofVarLength chooses 1, 2, 3, 4 or 5
 * data bytes according to how large the value is.
 */
package app.solnenex

import app.frame.BitWriter
import app.frame.PayloadBuffer

object SolneNexFactory {


    fun ofByte(key: Int,value:Int) : SolneNexElement {
        // Keeps only the low eight bits, so 300 is stored as 44.
        return SolneNexElement(key, ByteArray(1) { value.toByte() })
    }

    fun ofUInt32(value: Int):SolneNexElement {
        val buffer = PayloadBuffer()
        // Writes the most significant byte first, so 0x01020304 becomes 01 02 03 04.
        BitWriter(buffer).run {
            writeByte(value ushr 24)
            writeByte(value ushr 16)
            writeByte(value ushr 8)
            writeByte(value)
            flush()
        }
        // 28 is the security reference counter value key
        return SolneNexElement(28,buffer.data)
    }

    fun ofBytes(key: Int, data: ByteArray):SolneNexElement {
        return SolneNexElement(key, data)
    }

    /**
     * The limits are 2^6−1, 2^14−1, 2^22−1 and 2^30−1. The five-byte case is checked before else,
     * so only values above 2^30−1 get a leading zero byte. A negative value (a 4-byte field of
     * 0x80000000 or more) falls to else and keeps its 4 bytes.
     */
    fun ofVarLength(key: Int, value: Int):SolneNexElement = when  {
        value in 0..63         -> ofByte(key, value)
        value in 0..16_383 -> {
            val buffer = PayloadBuffer()
            BitWriter(buffer).run {
                writeShort(value)
                flush()
            }
            SolneNexElement(key, buffer.data)
        }
        value in 0..4_194_303 -> {
            val buffer = PayloadBuffer()
            BitWriter(buffer).run {
                writeInt(value)
                flush()
            }
            // Drops the first of the four bytes, which is zero below 2^22, so 20000 gives 00 4E
            // 20.
            ofBytes(key, buffer.data.sliceArray(IntRange(1, 3)))
        }
        value > 1_073_741_823 -> {
            val header = byteArrayOf(0)
            val buffer = PayloadBuffer()
            BitWriter(buffer).run {
                writeInt(value)
                flush()
            }
            ofBytes(key, header+  buffer.data)
        }
        else                  -> {
            val buffer = PayloadBuffer()
            BitWriter(buffer).run {
                writeInt(value)
                flush()
            }
            SolneNexElement(key, buffer.data)
        }
    }


}
