/*
 * Holds an operation's outcome as either a value or an optional exception, and mapValue converts a
 * success while passing a failure through.
 */
package com.amazon.sidewalk.result

/**
 * Responses received from a Sidewalk API call are encapsulated in a response object.
 *
 * This is a sealed class, with only two subclasses: `Success` and `Failure`.
 */
sealed class SidewalkResult<out T> {

    /**
     * The represented operation succeeded.
     *
     * @param value The value corresponding to the result.
     */
    class Success<T>(val value: T) : SidewalkResult<T>()

    /**
     * The represented operation failed.
     *
     * @param exception The exception behind the failure, or null if none was given.
     */
    class Failure(val exception: Throwable? = null) : SidewalkResult<Nothing>()

    /**
     * Transform runs only on Success, so Success(2) mapped by doubling gives Success(4); a Failure
     * is rebuilt with the same exception and transform is never called.
     */
    internal inline fun <R> mapValue(transform: (T) -> R): SidewalkResult<R> = when (this) {
        is Failure -> Failure(exception)
        is Success -> Success(transform(value))
    }
}
