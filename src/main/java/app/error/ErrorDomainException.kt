/*
 * Abstract Throwable base that holds a private error code, a domain and an optional cause.
 */
package app.error

abstract class ErrorDomainException(
    private val errorCode: Int,
    private val errorDomain: String,
    e: Throwable?
) : Throwable(e)
