/*
 * Runs one suspending step. Each invoke builds a fresh instance, stores the connector and chunker
 * on it and starts it. The step passes both to SidewalkBleConnector.connectProfile and yields that
 * call's value, either at once or when the coroutine resumes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.amazon.sidewalk.internal.register

import app.state.SidewalkBleConnector
import app.stream.Chunker
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

// Suspend lambda that hands a connector and its chunker to SidewalkBleConnector.connectProfile.
internal class ResumeStepLambda(
    completion: Continuation<Any?>?
) : SuspendLambda(3, completion), Function3<Any?, Any?, Any?, Any?> {
    var request: SidewalkBleConnector? = null
    var session: Chunker? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        return when (this.label) {
            0 -> {
                // Rethrows a failure delivered at start; when started from invoke the result is
                // success(Unit).
                result.getOrThrow()
                val plan = this.request
                val dispatcher = this.session
                // Drops the connector reference once it has been read out; session is left set.
                this.request = null
                // Set before the call, so a later resume lands in branch 1, which returns the
                // value connectProfile finally produced.
                this.label = 1
                val outcome = SidewalkBleConnector.connectProfile(plan, dispatcher, this)
                if (outcome === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                outcome
            }
            1 -> {
                // Returns the resumed value, or rethrows if connectProfile failed.
                result.getOrThrow()
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // A new instance per call keeps concurrent invocations from sharing request, session or
        // label.
        val lambda = ResumeStepLambda(p3 as Continuation<Any?>)
        lambda.request = p1 as SidewalkBleConnector?
        lambda.session = p2 as Chunker?
        return lambda.invokeSuspend(Result.success(Unit))
    }
}
