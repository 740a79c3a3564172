/*
 * Reads key 33 from a parsed header and checks it against recent values. It reports the outcome as
 * a Result instead of throwing.
 */
package app.solnenex

import app.error.DuplicateSequenceNumberError
import app.util.EvictingQueue
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging

/**
 * Validates link-layer sequence numbers against a 5-entry queue of recently
 * seen sequence numbers and rejects numbers already in the queue.
 */
class LinkSequenceChecker(private val logger: SidewalkLogging) {
    private val sequenceNumbers = EvictingQueue<Int>(5)

    fun checkSequenceNumber(header: SolneNexTable): Result<Boolean> {
        // 33: link-layer sequence number
        if (!header.hasEntry(33)) {
            // A header without key 33 passes and leaves the queue unchanged.
            return Result.success(true)
        }
        val number = header.getEntry(33)
            .data.decodeBlocking()

        // This scans every held entry, at most five.
        return if (sequenceNumbers.any { it == number }) {
            logger.log(SidewalkLogLevel.ERROR, "Duplicate link layer sequence number: $number")
            Result.failure(DuplicateSequenceNumberError(number))
        } else {
            // The success flag is exactly what the queue's add call returns.
            val added = sequenceNumbers.add(number)
            Result.success(added)
        }
    }
}
