/*
 * Keeps the state of SidewalkRegistrar.registerWithKey across a suspension in three untyped slots
 * and a HaloApiClient session. When the awaited call finishes, invokeSuspend stores the outcome
 * and re-enters registerWithKey.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.amazon.sidewalk.internal.register

import com.amazon.sidewalk.internal.api.HaloApiClient
import app.solnenex.RegisterKey
import kotlin.coroutines.jvm.internal.ContinuationImpl

// State of a suspended SidewalkRegistrar.registerWithKey call; the sign bit of stateBits flags a resumed call.
internal class ResumeKeyContinuation(
    val owner: SidewalkRegistrar,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null
    var session: HaloApiClient? = null
    var result: Result<Any?>? = null
    var stateBits: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        stateBits = stateBits or Int.MIN_VALUE
        // The cast types the null as RegisterKey? so the call matches registerWithKey's parameter;
        // the saved fields carry the real values.
        return owner.registerWithKey(null, null as RegisterKey?, this)
    }
}
