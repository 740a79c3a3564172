/*
 * Pairs source bytes with a bounded queue of AslHeader entries.
 */
package app.codec

import app.util.EvictingQueue

class PendingFrame(
    val src: ByteArray,
    val headerQueue: EvictingQueue<AslHeader>
)
