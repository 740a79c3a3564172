/*
 * Turns up to four bytes into an Int with one read chosen by the array length. An empty array
 * gives 0, a longer one throws, and the call blocks until the read is done.
 */
package app.solnenex

import app.frame.BitReader
import app.frame.ByteArraySource
import kotlinx.coroutines.runBlocking

fun ByteArray.decodeBlocking(): Int = runBlocking {
    BitReader(ByteArraySource(this@decodeBlocking)).let {
        when (this@decodeBlocking.size) {
            0 -> 0
            1 -> it.readUnsignedByte()
            2 -> it.readShort()
            3 -> it.readMedium()
            4 -> it.readInt()
            else -> throw RuntimeException("ByteArray size is longer than 4 bytes")
        }
    }
}
