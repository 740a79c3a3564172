/*
 * Reads messages from the end node until one whose attribute 1 matches the expected bytes, then
 * returns the raw bytes of that message. Each pass reads with owner.messageReader over the owner's
 * connector and chunker, decodes the bytes with MessageDecoder, and compares. There is no attempt
 * limit, so it ends only on a match, an exception or cancellation. label records which suspension
 * point to resume from, and step drives the loop inside one run.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.amazon.sidewalk.internal.register

import app.bridge.OutgoingMessage
import app.solnenex.DecodedMessage
import app.solnenex.MessageDecoder
import app.util.HexByteFormatter
import com.amazon.sidewalk.SidewalkLogLevel
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.yield

// Reads messages until one whose attribute 1 equals the expected bytes arrives; any other message is logged and dropped.
internal class MessageFilterLambda(
    val owner: SidewalkRegistrar,
    val expected: ByteArray,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    var message: ByteArray? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        var outcome: Any?
        var received: ByteArray? = null
        var step: Int
        when (this.label) {
            // Label 0 is the first start and label 3 follows the yield after a discarded message;
            // both begin a new read.
            0, 3 -> {
                outcome = result.getOrThrow()
                step = 0
            }
            1 -> {
                outcome = result.getOrThrow()
                step = 1
            }
            // After decoding resumes, the raw bytes come back from the message field, because
            // locals do not survive a suspension.
            2 -> {
                received = this.message
                outcome = result.getOrThrow()
                step = 2
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        while (true) {
            when (step) {
                0 -> {
                    val reader = owner.messageReader
                    val connector = owner.connector
                    val chunker = owner.chunker
                    this.label = 1
                    // On resume, label 1 delivers the read bytes as the outcome and continues at
                    // step 1.
                    outcome = reader.invoke(connector, chunker, this)
                    if (outcome === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    step = 1
                }
                1 -> {
                    received = outcome as ByteArray
                    val incoming = OutgoingMessage(received)
                    val logging = owner.logger
                    // Saved before decoding, so the bytes are still on hand for the return or the
                    // log line after a resume at label 2.
                    this.message = received
                    this.label = 2
                    outcome = MessageDecoder.decode(incoming, logging, this)
                    if (outcome === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    step = 2
                }
                else -> {
                    // contentEquals compares bytes, not array identity: two distinct arrays
                    // holding the same bytes count as a match.
                    if ((outcome as DecodedMessage).attribute(1).value().contentEquals(expected)) {
                        // The caller gets the undecoded bytes, not the DecodedMessage.
                        return received
                    }
                    owner.logger.log(
                        SidewalkLogLevel.INFO,
                        "Discarded an unexpected message from EN: " + received!!.joinToString("", transform = HexByteFormatter)
                    )
                    // Clears the discarded bytes so they are not held while yielding.
                    this.message = null
                    this.label = 3
                    // kotlinx yield lets other coroutines run and throws if this one has been
                    // cancelled, so an endless stream of wrong messages can still be stopped.
                    if ((::`yield`).startCoroutineUninterceptedOrReturn(this as Continuation<Unit>) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    // Reached when yield did not suspend; the loop goes straight into the next
                    // read.
                    step = 0
                }
            }
        }
    }

    /**
     * The new instance starts with message null and label 0; value is ignored.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        MessageFilterLambda(owner, expected, completion as Continuation<Any?>) as Continuation<Unit>

    /**
     * p1 is ignored; the new instance only needs the owner, expected and the continuation.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        MessageFilterLambda(owner, expected, p2 as Continuation<Any?>).invokeSuspend(Result.success(Unit))
}
