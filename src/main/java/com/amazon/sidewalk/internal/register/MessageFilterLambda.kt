/*
 * Reads messages from the end node until one whose attribute 1 matches the expected bytes, then
 * returns the raw bytes of that message. Each pass reads with owner.messageReader over the owner's
 * connector and chunker, decodes the bytes' flex header, and compares its attribute 1 (the
 * destination, FLEX_KEY_DST). There is no attempt limit, so it ends only on a match, an exception
 * (a read that times out) or cancellation.
 */
package com.amazon.sidewalk.internal.register

import app.frame.ByteArraySource
import app.solnenex.parseFlexHeader
import app.util.HexByteFormatter
import com.amazon.sidewalk.SidewalkLogLevel
import kotlinx.coroutines.yield

// Reads messages until one whose attribute 1 equals the expected bytes arrives; any other message is logged and dropped.
internal class MessageFilterLambda(
    val owner: SidewalkRegistrar,
    val expected: ByteArray,
) : suspend () -> ByteArray {
    override suspend fun invoke(): ByteArray {
        while (true) {
            val received = owner.messageReader(owner.connector, owner.chunker)
            val decoded = ByteArraySource(received).parseFlexHeader(owner.logger)
            // contentEquals compares bytes, not array identity: two distinct arrays holding the
            // same bytes count as a match.
            if (decoded.hasEntry(1) && decoded[1].data.contentEquals(expected)) {
                // The caller gets the undecoded bytes, not the decoded header.
                return received
            }
            owner.logger.log(
                SidewalkLogLevel.INFO,
                "Discarded an unexpected message from EN: " + received.joinToString("", transform = HexByteFormatter)
            )
            // kotlinx yield lets other coroutines run and throws if this one has been cancelled,
            // so an endless stream of wrong messages can still be stopped.
            yield()
        }
    }
}
