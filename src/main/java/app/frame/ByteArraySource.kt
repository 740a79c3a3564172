/*
 * Serves reads from a fixed in-memory array with a cursor that advances by each read's size and
 * reports -1 once every byte is consumed.
 */
package app.frame

class ByteArraySource(val bytes: ByteArray) : ByteSource {
    @Volatile
    var position: Int = 0
        private set

    override suspend fun read(
        buffer: ByteArray,
        offset: Int,
        count: Int
    ): Int {
        require(offset >= 0) { "offset" }
        require(count >= 0) { "count" }
        // The buffer only needs room for the bytes that will actually be copied, not for the full
        // count.
        require((minOf(bytes.size - position, count) + offset) <= buffer.size) {
            "Supplied buffer shouldn't overflow."
        }

        if (position == bytes.size) {
            // There are no bytes left return eof
            return -1
        }

        // With 3 bytes left and a count of 10, only 3 are copied.
        val actualCount = Math.min(bytes.size - position, count)

        System.arraycopy(bytes, position, buffer, offset, actualCount)

        position += actualCount

        return actualCount
    }

    fun available(): Int {
        return bytes.size - position
    }
}
