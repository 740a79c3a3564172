/*
 * Feeds each list it receives to SidewalkRegistrar.registerEach as a two-argument suspending
 * function, taking the list and the continuation. Both create and invoke build a fresh instance
 * holding the list. invokeSuspend then calls registerEach once and completes with Unit, either
 * directly or after resuming.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.amazon.sidewalk.internal.register

import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

// Suspend lambda that passes each collected list to SidewalkRegistrar.registerEach.
internal class ListCollectLambda(
    private val owner: SidewalkRegistrar,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    private var list: Any? = null
    private var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (this.label) {
            0 -> {
                result.getOrThrow()
                // A null list reaches registerEach unchanged.
                val items = list as List<*>?
                this.label = 1
                if (owner.registerEach(items, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            1 -> {
                // Only rethrows a failure from registerEach; its successful value is discarded.
                result.getOrThrow()
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // The result is Unit whether registerEach finished at once or after suspending.
        return Unit
    }

    /**
     * Builds a new instance that carries the value as its list without starting it.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val lambda = ListCollectLambda(owner, completion as Continuation<Any?>)
        lambda.list = value
        return lambda as Continuation<Unit>
    }

    /**
     * Builds a new instance with the list and starts it at once with success(Unit).
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val lambda = ListCollectLambda(owner, p2 as Continuation<Any?>)
        lambda.list = p1 as List<*>?
        return lambda.invokeSuspend(Result.success(Unit))
    }
}
