/*
 * Suspending no-argument callback that does nothing when invoked.
 */
package com.amazon.sidewalk.internal.d2d.coverage

internal class EmptyLambda: suspend () -> Unit {

    override suspend fun invoke() {}
}
