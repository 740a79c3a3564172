/*
 * Carries D2dSession.runCoverageTest across a suspension, storing the resumed outcome in result
 * and then calling runCoverageTest again with this object.
 */
package com.amazon.sidewalk.internal.d2d

import kotlin.coroutines.jvm.internal.ContinuationImpl

class ResumeBContinuation(val owner: D2dSession, continuation: ContinuationImpl) :
    ContinuationImpl(continuation) {
    // Receiver kept across suspension by the resumed function
    @JvmField
    var savedOwner: D2dSession? = null
    @JvmField
    var result: Any? = null
    @JvmField
    var state = 0
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit of state and leaves its low 31 bits unchanged before runCoverageTest
        // is called again.
        state = state or Int.MIN_VALUE
        val target = owner
        return target.runCoverageTest(this)
    }
}
