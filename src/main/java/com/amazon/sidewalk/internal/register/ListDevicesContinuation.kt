/*
 * Keeps the registrar and the list iterator for SidewalkRegistrar.registerEach while one item's
 * work is suspended, so the loop can resume at the same position.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.amazon.sidewalk.internal.register

import kotlin.coroutines.jvm.internal.ContinuationImpl

// State of a suspended SidewalkRegistrar.registerEach call; the sign bit of stateBits flags a resumed call.
internal class ListDevicesContinuation(
    val owner: SidewalkRegistrar,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var manager: SidewalkRegistrar? = null
    var iterator: Iterator<*>? = null
    var result: Result<Any?>? = null
    var stateBits: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        stateBits = stateBits or Int.MIN_VALUE
        // A null list is passed; the saved iterator is what lets registerEach carry on with the
        // remaining items.
        return owner.registerEach(null, this)
    }
}
