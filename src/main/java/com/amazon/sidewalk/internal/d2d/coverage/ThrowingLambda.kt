/*
 * Suspend callable that rethrows the given error and never returns normally.
 */
package com.amazon.sidewalk.internal.d2d.coverage

class ThrowingLambda {
    suspend operator fun invoke(error: Throwable): Nothing = throw error
}
