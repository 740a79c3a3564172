/*
 * Suspending error callback that rethrows every throwable it receives unchanged.
 */
package com.amazon.sidewalk.internal.d2d.coverage

internal class RethrowLambda: suspend (Throwable) -> Unit {

    override suspend fun invoke(e: Throwable) {
        throw e
    }
}
