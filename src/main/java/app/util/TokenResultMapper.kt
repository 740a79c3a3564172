/*
 * Turns a Sidewalk result into an AuthToken or throws, so callers never get a token from a failed
 * result.
 */
package app.util

import com.amazon.sidewalk.internal.api.token.AuthToken
import com.amazon.sidewalk.result.SidewalkResult
import app.error.AuthTokenRetrievalError
import app.error.RequestingError

internal class TokenResultMapper(private val result: SidewalkResult<*>) {
    fun map(): AuthToken = when (result) {
        is SidewalkResult.Success<*> -> {
            // The success value must be a String; any other value makes this cast throw
            // ClassCastException, and a null value throws as well.
            val token = result.value as String
            AuthToken.create(token)
        }
        is SidewalkResult.Failure -> {
            val throwable = result.exception
            // Errors that are not already RequestingError are wrapped before rethrowing
            throw when (throwable) {
                is RequestingError -> throwable
                else -> AuthTokenRetrievalError(ThrowableSupplier(throwable))
            }
        }
    }
}
