/*
 * Always throws AuthTokenTimeoutError; the Nothing return type means rethrow never returns.
 */
package app.util

import app.error.AuthTokenTimeoutError

internal class FailureRethrower {
    fun rethrow(): Nothing =
        throw AuthTokenTimeoutError.INSTANCE
}
