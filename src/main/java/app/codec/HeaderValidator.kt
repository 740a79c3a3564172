/*
 * Holds PendingFrame entries in an EvictingQueue sized by queueSize, 5.
 */
package app.codec

import app.util.EvictingQueue

class HeaderValidator {
    val queueSize = 5
    val srcQueue = EvictingQueue<PendingFrame>(queueSize)
}
