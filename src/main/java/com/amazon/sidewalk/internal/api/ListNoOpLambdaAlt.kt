/*
 * Calling invoke completes immediately; the list passed in is discarded.
 */
package com.amazon.sidewalk.internal.api

// Suspending handler that ignores the given list.
internal class ListNoOpLambdaAlt {

    suspend operator fun invoke(args: List<Any>) {}
}
