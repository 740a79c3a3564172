/*
 * Hands out numbers that step through a range and wrap to its first value. Counting starts at the
 * given value or at a secure random value.
 */
package app.util

import java.security.SecureRandom

class RangeCounter(
    val range: IntRange,
    val start: Int? = null,
) {
    @Volatile
    private var current = start?: SecureRandom().nextInt(range.last + 1 - range.first) + range.first

    /**
     * Returns the value before incrementing. With BYTE_RANGE, 255 is returned and the next call
     * returns 1.
     */
    fun next(): Int {
        val start = current
        current++
        if (current !in range) {
            current = range.first
        }
        return start
    }


   companion object {
        val WIDE_RANGE = (0..0x3fffff)
        val MEDIUM_RANGE = (0..0x3fff)
        val BYTE_RANGE = (1..0xff)
    }
}
