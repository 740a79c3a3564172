/*
 * Its suspend invoke returns at once, never suspending or reading arguments.
 */
package com.amazon.sidewalk.internal.api

// Suspending handler that ignores the given list.
internal class ListNoOpLambda {
    suspend operator fun invoke(args: List<Any>) {}
}
