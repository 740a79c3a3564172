/*
 * Pairs source bytes with a bounded queue of Header2 entries.
 */
package app.codec

import app.util.EvictingQueue

class PendingFrame(
    val src: ByteArray,
    val headerQueue: EvictingQueue<Header2>
)
